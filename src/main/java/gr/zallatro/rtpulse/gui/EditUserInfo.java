package gr.zallatro.rtpulse.gui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import gr.zallatro.rtpulse.R;

/**
 * <h1>Βοηθητικό App - BT4EKG</h1>
 * <p><b>EditUserInfo</b> υποπαράθυρο όπου επεξεργαζόμαστε τα ιατρικά
 * στοιχεία του χρήστη.</p>
 */

public class EditUserInfo extends AppCompatActivity {

    /**
     * Δημιουργία του GUI
     * @param savedInstanceState για την κατασκευή του παραθύρου
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);
    }
}
