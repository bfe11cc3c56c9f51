package fragments;

/**
 * Page used for a header that names no fragment: it shows the header resource's preferences.
 */
public class DefaultPageFragment extends HeaderPageFragment {
}
