/*
 * Builds a new string from a fixed character array on every call.
 */
package cz.dornetix.login;

class StringConstants
{
    public static String getValue(){
        return new String(new char[]{
                'S', 'E', 'C', 'R', 'E', 'T', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'
        });
    }
}
