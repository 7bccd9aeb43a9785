/*
 * Builds a scrolling debug form in code. It shows read-only device, app version and base URL text,
 * one radio button per server mode, and fields for config id, channel, inner version and host. The
 * presenter is created in the constructor, so its values are ready when onCreateView reads them to
 * fill the form. The selected mode is written to the presenter as soon as it changes, while the
 * text fields reach saveConfig only when save is pressed. Reset is handled entirely by the
 * presenter.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DgConfigPresenter;

/**
 * The debug page of the about screen that sets the server mode (the presenter's mode names), the
 * config id, channel, inner version and host, saved or reset through DgConfigPresenter.
 */
public class DgConfigFragment extends BaseFragment<DgConfigPresenter> {

    public DgConfigFragment() {
        setPresenter(new DgConfigPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ScrollView root = new ScrollView(context);
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        root.addView(form);

        TextView info = new TextView(context);
        info.setText(mPresenter.deviceInfo + "\n" + mPresenter.appVersion + "\n" + mPresenter.baseUrl);
        form.addView(info);

        RadioGroup modes = new RadioGroup(context);
        for (int i = 0; i < mPresenter.modeNames.size(); i++) {
            RadioButton mode = new RadioButton(context);
            // Each button's id is the mode's key, so check(urlType) can select the saved mode and
            // the listener receives the key directly.
            mode.setId(mPresenter.modeNames.keyAt(i));
            mode.setText(mPresenter.modeNames.valueAt(i));
            modes.addView(mode);
        }
        modes.check(mPresenter.urlType);
        modes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The choice is stored on the presenter at once, without waiting for save.
                mPresenter.urlType = checkedId;
            }
        });
        form.addView(modes);

        // Only configId is prefilled; channel, inner version and host start empty, and whatever
        // they hold is passed to saveConfig as raw strings.
        final EditText configId = addField(form, "configId", String.valueOf(mPresenter.configId));
        final EditText channel = addField(form, "channel", "");
        final EditText innerVersion = addField(form, "innerVersion", "");
        final EditText host = addField(form, "host", "");

        Button save = new Button(context);
        save.setText("save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.saveConfig(configId.getText().toString(), channel.getText().toString(),
                        innerVersion.getText().toString(), host.getText().toString());
            }
        });
        form.addView(save);
        Button reset = new Button(context);
        reset.setText("reset");
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form's fields are not refilled here after the reset.
                mPresenter.resetConfig();
            }
        });
        form.addView(reset);
        return root;
    }

    /**
     * Creates an EditText with the given hint and initial text, appends it to the form, and
     * returns it so the buttons can read it later.
     */
    private EditText addField(LinearLayout form, String hint, String value) {
        EditText field = new EditText(form.getContext());
        field.setHint(hint);
        field.setText(value);
        form.addView(field);
        return field;
    }
}
