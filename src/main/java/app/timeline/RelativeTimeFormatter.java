package app.timeline;

import android.content.res.Resources;

import java.util.Date;

public abstract class RelativeTimeFormatter {

    /**
     * Проверяет есть ли дополнительная единицу времени (меньше основной) и добавляет ее к строке
     * @param resources ресурсы
     * @param builder исходная строка
     * @param fullUnitQuantity основная единица
     * @param fullUnitRes запрос на получение названия елиницы
     * @param additionalUnitQuantity дополнительная единица
     * @param additionalUnitRes запрос на получение названия единицы
     */
    private static void appendUnit(Resources resources, StringBuilder builder, long fullUnitQuantity
            , int fullUnitRes, long additionalUnitQuantity, int additionalUnitRes) {
        //Проверка на наличие дополнительной единицы
        String andSeparator = resources.getString(StringRes.andSeparator);
        // The count is narrowed to int only to pick the plural form, and the long value is the
        // format argument.
        builder.append(resources.getQuantityString(fullUnitRes, (int) fullUnitQuantity, fullUnitQuantity));
        // A zero secondary unit adds neither the separator nor its text.
        if (additionalUnitQuantity > 0) {

            builder.append(' ').append(andSeparator).append(' ');
            builder.append(resources.getQuantityString(additionalUnitRes, (int) additionalUnitQuantity, additionalUnitQuantity));
        }
    }

    public static String formatTimeAgo(Resources resources, Date date){
        return formatTimeAgoWithStyle(resources, date, false);
    }

    /**
     * Вычисляет время в прошлом от текущего времени до определенной даты
     * @param resources ресурсы
     * @param date дата
     * @param smallStyle короткое или (н)полное отображение единиц времени
     * @return Строка с указанием прошедшего времени
     */
    public static String formatTimeAgoWithStyle(Resources resources, Date date, boolean smallStyle) {
        // A null date gives an empty string, while epoch zero counts as never.
        if (date == null) {
            return "";
        } else if (date.getTime() == 0) {
            return resources.getString(StringRes.neverLabel);
        } else {
            StringBuilder builder = new StringBuilder();
            //Получаем разницу во времени между нынешней датой и датой указанной
            long seconds = (new Date().getTime() - date.getTime()) / 1000;

            //В зависимоси от размера разницы получаем количество разных временных единиц
            long fullUnitValue = seconds / 31104000;
            long additionalUnitValue = seconds / 2592000 % 12;

            if (fullUnitValue > 0) {
                appendUnit(resources, builder, fullUnitValue
                        , smallStyle ? PluralRes.YEARS_SHORT : PluralRes.YEARS
                        , additionalUnitValue
                        , smallStyle ? PluralRes.MONTHS_SHORT : PluralRes.MONTHS);
            } else if (additionalUnitValue > 0) {

                // Under one year, months are paired with days taken modulo 30.
                appendUnit(resources, builder, additionalUnitValue
                        , smallStyle ? PluralRes.MONTHS_SHORT : PluralRes.MONTHS
                        , seconds / 86400 % 30
                        , smallStyle ? PluralRes.DAYS_SHORT : PluralRes.DAYS);
            } else {

                // Below one month, this shifts to days and hours, so 90000 s gives 1 day and 1
                // hour.
                fullUnitValue = seconds / 86400 % 30;
                additionalUnitValue = seconds / 3600 % 24;

                if (fullUnitValue > 0) {
                    appendUnit(resources, builder, fullUnitValue
                            , smallStyle ? PluralRes.DAYS_SHORT : PluralRes.DAYS
                            , additionalUnitValue
                            , smallStyle ? PluralRes.HOURS_SHORT : PluralRes.HOURS);
                } else if (additionalUnitValue > 0) {
                    appendUnit(resources, builder, additionalUnitValue
                            , smallStyle ? PluralRes.HOURS_SHORT : PluralRes.HOURS
                            , seconds / 60 % 60
                            , smallStyle ? PluralRes.MINUTES_SHORT : PluralRes.MINUTES);
                } else {
                    // Below one hour it shows minutes and seconds, so 125 s gives 2 minutes and 5
                    // seconds.
                    fullUnitValue = seconds / 60 % 60;
                    additionalUnitValue = seconds % 60;

                    if (fullUnitValue > 0) {

                        appendUnit(resources, builder, fullUnitValue
                                , smallStyle ? PluralRes.MINUTES_SHORT : PluralRes.MINUTES
                                , additionalUnitValue
                                , smallStyle ? PluralRes.SECONDS_SHORT : PluralRes.SECONDS);
                    } else if (additionalUnitValue >= 0) {
                        // Under one minute only seconds are shown, including 0.
                        builder.append(resources.getQuantityString(smallStyle ? PluralRes.SECONDS_SHORT : PluralRes.SECONDS, (int) additionalUnitValue, (int) additionalUnitValue));
                    }
                }
            }

            return builder.toString();
        }
    }
}
