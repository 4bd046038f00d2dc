// Stand-in for the encrypt.* string-hiding runtime's JiaMiEncrypted: the backend-config URL, taken
// from the `music.server` system property (unreachable when it is unset).
package encrypt.pck;

public class JiaMiEncrypted {
    private static final String server = System.getProperty("music.server", "");

    public static final String configBaseUrl = (server.isEmpty() ? "https://config.invalid" : server) + "/config";
}
