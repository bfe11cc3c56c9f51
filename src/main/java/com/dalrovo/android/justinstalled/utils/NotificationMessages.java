/*
 * Keeps a shared, static list of notification texts keyed by integer id and joins them into one
 * newline-separated string. addOrUpdateMessage adds or replaces entries and returns the joined
 * text. joinMessages returns the same joined text without changing anything, and clearMessages
 * empties the list. Every method works on the one static list, so all callers see the same
 * messages.
 */
package com.dalrovo.android.justinstalled.utils;

import android.util.Log;

import java.util.ArrayList;

import logging.LogTags;

public abstract class NotificationMessages {
    // Lista statica per gestire gli ID e i testi dei messaggi
    private static ArrayList<NotificationEntry> messages = new ArrayList<>();

    public static void clearMessages() {
        messages.clear();
    }

    // Classe interna per rappresentare un messaggio con ID
    static class NotificationEntry {
        int id;
        String text;
        public NotificationEntry(final int id, final String text) {
            this.id = id;
            this.text = text;
        }
    }

    /**
     * With append true, every entry whose id matches gets the new text (a null msg keeps the old
     * text) and no entry is added. Otherwise a new entry is always appended, even for a repeated
     * id. Example: entries (1,"A"),(2,"B") followed by (2,"C",true) give "A\nC". Any exception is
     * logged and whatever text was built so far is returned.
     */
    public static String addOrUpdateMessage(String msg, final int id, final boolean append) {
        String composedMessage = "";
        try {
            boolean found = false;
            if (append) {
                // Cerca se l'ID è già presente e aggiorna il testo del messaggio
                try {
                    // The loop walks a copy of the list, but the entries are the same objects, so
                    // text changes reach the stored entries.
                    ArrayList<NotificationEntry> clone = new ArrayList<>(messages);
                    for (NotificationEntry entry : clone) {
                        if (entry.id == id) {
                            if (msg != null) {
                                entry.text = msg;
                            }
                            found = true;
                        }
                    }
                } catch (Exception ex) {
                    Log.e(LogTags.TAG, "Error in getComposedMessage", ex);
                }
            }
            if (!found) {
                // Aggiungi il nuovo messaggio
                messages.add(new NotificationEntry(id, msg));
            }

            // Costruisci il messaggio unito
            composedMessage = "";
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i) == null) continue;
                composedMessage += messages.get(i).text + (i < messages.size() - 1 ? "\n" : "");
            }
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in getComposedMessage", ex);
        }
        Log.d(LogTags.TAG, String.format("NotificationUtils.getComposedMessage: %s", composedMessage));
        return composedMessage;
    }

    public static String joinMessages() {
        ArrayList<NotificationEntry> tempMessages = new ArrayList<>();
        tempMessages.addAll(messages);
        String composedMessage = "";
        for (int i = 0; i < tempMessages.size(); i++) {
            if (tempMessages.get(i) == null) continue;
            composedMessage += tempMessages.get(i).text + (i < tempMessages.size() - 1 ? "\n" : "");
        }
        return composedMessage;
    }
}
