/*
 * Shows a confirmation dialog that either lists multi-choice items from a string array, with the
 * message as title, or shows the message as plain text. setOption and setMessage must be called
 * before the dialog is created, because onCreateDialog reads option, array and message at that
 * point. OK calls onButtonSelected on the hosting activity and Cancel dismisses. In list mode the
 * ticks are stored in checked for the host to read through getChecked.
 */
package gr.zallatro.rtpulse.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import gr.zallatro.rtpulse.R;

import java.util.Arrays;

public class Popup extends DialogFragment {

    private String message = "";
    /**
     * Resource id of the string array, set only by setOption with 1 or 2.
     */
    private int array;
    private boolean[] checked = new boolean[1];
    private int option;
    private OnbuttonAcceptListener mButton;

    
    public interface OnbuttonAcceptListener {
        void onButtonSelected();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The hosting activity must implement OnbuttonAcceptListener, or this cast throws
        // ClassCastException.
        mButton = (OnbuttonAcceptListener) getActivity();

        // Cleared each time the dialog is built, which matches the null initial selection passed
        // to setMultiChoiceItems.
        Arrays.fill(checked, Boolean.FALSE);
        if (option == 1 || option == 2) {
            builder.setTitle(message)
                .setMultiChoiceItems(array, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Records each tick or untick at the clicked item's index.
                        checked[which] = isChecked;
                    }
                }).setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mButton.onButtonSelected();
                    }
                }).setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Popup.this.dismiss();
                    }
                });
        } else {
            builder.setMessage(message)
                .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mButton.onButtonSelected();
                    }
                }).setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Popup.this.dismiss();
                    }
                });
        }
        return builder.create();
    }

    // Set the Option of the dialog
    public void setOption(int option) {
        this.option = option;
        // Any other value leaves array unchanged and yields the plain message dialog.
        if (option == 1) {
            array = R.array.credits;
        } else if (option == 2) {
            array = R.array.weekly;
        }
    }

    // Set the Message of the dialog
    public void setMessage(String message) {
        this.message = message;
    }

    // Returns boolean[] which present the choise of buttons
    public boolean[] getChecked() {
        // Returns the same array the click listener writes, so reading it inside onButtonSelected
        // gives the ticks as they were when OK was pressed.
        return checked;
    }
}
