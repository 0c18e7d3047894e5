/*
 * A dialog fragment that shows a ProgressDialog with a fixed message and cannot be cancelled by
 * the user.
 */
package uy.com.dormelin.prewebapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class SpinnerDialog extends DialogFragment {

 private ProgressDialog _dialog;

 @Override

 public Dialog onCreateDialog(Bundle savedInstanceState) {

  _dialog = new ProgressDialog(getActivity());

  // Removes the fragment's dialog title.
  setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());

  _dialog.setMessage("Spinning..");
  // This is not cancelable
  setCancelable(false);

  return _dialog;
 }
}
