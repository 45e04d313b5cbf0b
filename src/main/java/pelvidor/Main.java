package pelvidor;

/**
 * Set at startup from [varie] mybaseurlserver; it is null when that key is missing.
 */
public class Main {

    //server da cui si scarica ghostscript per l'anteprima dei pdf, dalle impostazioni
    public static String mybaseurlserver;
}
