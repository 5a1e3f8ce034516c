package allview.allviewassistant.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Ecranul TV in modul landscape: ProgramTvActivity fixat pe orizontala, care arata mereu
 * programul (randurile si player-ul din "js"), nu doar player-ul pe tot ecranul. finishTv si
 * restul se mostenesc. VoiceManager il recunoaste dupa numele clasei, ii da termenul cautat prin
 * setsLookFor si il inchide prin getInstance().finishTv.
 */
public class ProgramTvActivityLandscape extends ProgramTvActivity {

    private static ProgramTvActivityLandscape ourInstance;

    // termenul cautat: prima varianta a ultimei comenzi, textul dinaintea primului "|"
    private static String sLookFor;

    public static ProgramTvActivityLandscape getInstance() {
        if (ourInstance == null) {
            ourInstance = new ProgramTvActivityLandscape();
        }
        return ourInstance;
    }

    public static void setsLookFor(String lookFor) {
        sLookFor = lookFor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ourInstance = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean showsProgram() {
        return true;
    }
}
