package mobi.dallario.library.interfaces;

/**
 * Told when the guillotine menu has finished opening or closing.
 */
public interface GuillotineListener {
    void onGuillotineOpened();

    void onGuillotineClosed();
}
