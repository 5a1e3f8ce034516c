/*
 * Converts a whole-number temperature into spoken Romanian words with the matching word for
 * degrees, covering -50 to 50. A negative value gets a "minus " prefix and its magnitude is then
 * matched against a fixed table, so every value in range maps to exactly one phrase.
 */
package allview.allviewassistant.util;

public class NumberToText {

    /**
     * Builds the phrase in three steps: the sign, then the number word, then the unit. For
     * example, -7 gives "minus șapte grade", 1 gives "un grad" and 21 gives "douăzeci și unu de
     * grade".
     */
    public static String intToStringGrade(int number) {
        String str = "";

        String unit = " grade";

        if (number < 0) {
            str = "minus ";
            // Negation lets the table cover only 0 to 50. Integer.MIN_VALUE stays negative after
            // negation, so no case matches it.
            number = number * -1;
        }

        // A magnitude above 50 matches no case, so only the sign and unit remain: 75 gives " de
        // grade", with a leading space.
        switch (number) {

            case 0:
                str += "zero";
                break;
            case 1:
                str += "un";
                // Only 1 switches to the singular unit, and -1 gives "minus un grad".
                unit = " grad";
                break;
            case 2:
                str += "două";
                break;
            case 3:
                str += "trei";
                break;
            case 4:
                str += "patru";
                break;
            case 5:
                str += "cinci";
                break;
            case 6:
                str += "șase";
                break;
            case 7:
                str += "șapte";
                break;
            case 8:
                str += "opt";
                break;
            case 9:
                str += "nouă";
                break;
            case 10:
                str += "zece";
                break;
            case 11:
                str += "unsprezece";
                break;
            case 12:
                str += "douăsprezece";
                break;
            case 13:
                str += "treisprezece";
                break;
            case 14:
                str += "paisprezece";
                break;
            case 15:
                str += "cincisprezece";
                break;
            case 16:
                str += "șaisprezece";
                break;
            case 17:
                str += "șaptesprezece";
                break;
            case 18:
                str += "optsprezece";
                break;
            case 19:
                str += "nouăsprezece";
                break;
            case 20:
                str += "douăzeci";
                break;
            case 21:
                str += "douăzeci și unu";
                break;
            case 22:
                str += "douăzeci și două";
                break;
            case 23:
                str += "douăzeci și trei";
                break;
            case 24:
                str += "douăzeci și patru";
                break;
            case 25:
                str += "douăzeci și cinci";
                break;
            case 26:
                str += "douăzeci și șase";
                break;
            case 27:
                str += "douăzeci și șapte";
                break;
            case 28:
                str += "douăzeci și opt";
                break;
            case 29:
                str += "douăzeci și nouă";
                break;
            case 30:
                str += "treizeci";
                break;
            case 31:
                str += "treizeci și unu";
                break;
            case 32:
                str += "treizeci și două";
                break;
            case 33:
                str += "treizeci și trei";
                break;
            case 34:
                str += "treizeci și patru";
                break;
            case 35:
                str += "treizeci și cinci";
                break;
            case 36:
                str += "treizeci și șase";
                break;
            case 37:
                str += "treizeci și șapte";
                break;
            case 38:
                str += "treizeci și opt";
                break;
            case 39:
                str += "treizeci și nouă";
                break;
            case 40:
                str += "patruzeci";
                break;
            case 41:
                str += "patruzeci și unu";
                break;
            case 42:
                str += "patruzeci și două";
                break;
            case 43:
                str += "patruzeci și trei";
                break;
            case 44:
                str += "patruzeci și patru";
                break;
            case 45:
                str += "patruzeci și cinci";
                break;
            case 46:
                str += "patruzeci și șase";
                break;
            case 47:
                str += "patruzeci și șapte";
                break;
            case 48:
                str += "patruzeci și opt";
                break;
            case 49:
                str += "patruzeci și nouă";
                break;
            case 50:
                str += "cincizeci";
                break;

        }

        // Magnitudes from 20 upward take " de grade" in place of the chosen unit, so 20 gives
        // "douăzeci de grade" and 19 gives "nouăsprezece grade".
        return str + (number > 19 ? " de grade" : unit);

    }
}
