/*
 * Wires menu buttons and builds a game-mode dialog entirely in code. initMenuBar2 attaches click
 * handlers to two buttons already present in the activity layout. showSwitchProfileDialog builds a
 * non-cancelable dialog with two checkboxes, a Play button and an Other Games button. The checkbox
 * states take effect only when Play is tapped. The two separator factories return full-width image
 * views with divider backgrounds for use between the dialog's sections.
 */
package com.taldetor.android.puzzle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.puzzle.PuzzlePreferenceManager.GameMode;
import com.taldetor.android.puzzle.kittens.R;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Utils;

import java.net.URLEncoder;

public class ViewHelper {
    /**
     * ILike Button
     */
    public static void initMenuBar2(final PuzzleBaseActivity act, final Handler handler) {

        Button butLike2 = (Button) act.findViewById(R.id.button_iLike_view);
        butLike2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Utils.vibrate(act, 18);
                act.soundMenuClick();
                act.openContacts();
            }
        });

        Button butScores = (Button) act.findViewById(R.id.button_menu_scores_view);
        butScores.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                act.showScoreView();
            }
        });

    }

    /**
     * Dialog to pick the game mode, optionally start a new game, or open
     * the list of other games.
     */
    public static void showSwitchProfileDialog(final PuzzleBaseActivity act, final Handler handler) {

        // The container is created before the builder so it can be passed to setView. Views added
        // after create() still appear because the dialog holds this same layout.
        LinearLayout llMain = new LinearLayout(act);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        builder.setIcon(R.drawable.icon) //
                .setTitle(R.string.app_name) //
                .setView(llMain);

        // With setCancelable(false), the back key does not close the dialog. The only dismiss call
        // here is in the Play handler.
        final Dialog dialog = builder.setCancelable(false).create();

        llMain.setOrientation(LinearLayout.VERTICAL);
        llMain.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // One params object is shared by both checkboxes, so a change to lp affects both.
        lp.leftMargin = 20;

        final CheckBox newGameBox = new CheckBox(act);
        newGameBox.setLayoutParams(lp);
        newGameBox.setText("New Game");
        newGameBox.setTextColor(Color.GRAY);
        newGameBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checkbox listeners only log. Their checked state is read later, in the Play
                // handler.
                L.d("showSwitchProfileDialog() - new game:", newGameBox.isChecked());
            }
        });
        llMain.addView(newGameBox);

        final CheckBox easyBox = new CheckBox(act);
        easyBox.setLayoutParams(lp);
        easyBox.setText("Easy (for Kids)");
        easyBox.setTextColor(Color.GRAY);
        // Easy starts checked only when the current mode is KID, and New Game always starts
        // unchecked.
        easyBox.setChecked(PuzzlePreferenceManager.gameMode.equals(GameMode.KID));
        easyBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                L.d("showSwitchProfileDialog() - easy:", easyBox.isChecked());
            }
        });
        llMain.addView(easyBox);

        llMain.addView(createBrightSeparator(act));

        LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        /**
         * PLAY
         */
        Button txtPlay = new Button(act);
        txtPlay.setText(R.string.lbl_play);
        txtPlay.setLayoutParams(layParam);
        txtPlay.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        txtPlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        txtPlay.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                L.d(L.LOGTAG, "showSwitchProfileDialog() - txtPlay");

                // An unchecked Easy box always switches to CONTEST. The mode is switched before
                // doNewGame runs, and the main view is shown before the dialog is dismissed.
                if (easyBox.isChecked())
                    act.switchGameMode(GameMode.KID);
                else
                    act.switchGameMode(GameMode.CONTEST);

                if (newGameBox.isChecked()) {
                    act.doNewGame();
                }
                act.showMainView();
                dialog.dismiss();
            }
        });
        llMain.addView(txtPlay);

        llMain.addView(createDarkSeparator(act));
      
        final Button txtOtherGames = new Button(act);
        txtOtherGames.setText(R.string.lbl_play_other_games);
        txtOtherGames.setLayoutParams(layParam);
        txtOtherGames.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        txtOtherGames.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        txtOtherGames.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                // The cyan background stays on the button because this handler does not close the
                // dialog.
                txtOtherGames.setBackgroundColor(Color.CYAN);
                L.d(L.LOGTAG, "Other Games ");
                // Builds a query string from the apps address plus short name, app name, package
                // and market query; only the market query, which the remote configuration sets, is
                // URL encoded.
                String url = SinContext.appsUrl + "?app_short_name=";
                url += act.getString(R.string.app_name_short);
                url += "&app_type=";
                url += act.getString(R.string.app_name);
                url += "&app_package=";
                url += act.getPackageName();
                url += "&promoQuery=" + URLEncoder.encode(SinContext.getContext(null).getMarketQuery());
                url += "&promoKey=other_games";
                // Opens the built address, sends a remote message asynchronously, and records a
                // click event, all while the dialog stays open.
                NetUtils.openUrl(act, url);
                Utils.sendRemoteMessageAsync(act, "switch_game_other_games");
                
                act.trackEvent("clicks", "switch_game_other_games", "switch_game_other_games");
            }
        });
        llMain.addView(txtOtherGames);
        
        llMain.addView(createDarkSeparator(act));
        
        dialog.show();
    }
    
    /**
     * Returns a full-width image view backed by the dim dark divider drawable.
     */
    public static ImageView createBrightSeparator(Context c) {
        ImageView iv = new ImageView(c);
        iv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        iv.setBackgroundResource(R.drawable.divider_horizontal_dim_dark);
        return iv;
    }
    
    /**
     * Returns a full-width image view backed by the bright divider drawable.
     */
    public static ImageView createDarkSeparator(Context c) {
        ImageView iv = new ImageView(c);
        iv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        iv.setBackgroundResource(R.drawable.divider_horizontal_bright);
        return iv;
    }

}
