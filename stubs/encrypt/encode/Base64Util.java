// Stand-in for the encrypt.* string-hiding runtime's Base64Util: decodes nothing, the hidden
// strings stay hidden.
package encrypt.encode;

public class Base64Util {
    public static String base64DecodedStr(String str) {
        return str;
    }
}
