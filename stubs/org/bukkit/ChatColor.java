package org.bukkit;

/** Stand-in for the server API's ChatColor (no server API is served here): only the colour translation. */
public final class ChatColor {

    /** The given char before a colour or format code becomes the section sign, the code lower case. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] c = text.toCharArray();
        for (int i = 0; i + 1 < c.length; i++) {
            if (c[i] == altColorChar && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(c[i + 1])) >= 0) {
                c[i] = '\u00a7';
                c[i + 1] = Character.toLowerCase(c[i + 1]);
            }
        }
        return new String(c);
    }
}
