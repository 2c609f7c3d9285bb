package com.example.administrator.wingcool_gt9_apk;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one fixed text in the fg_content layout; the text comes in through the constructor and is
 * kept in the arguments, so the framework can re-create the fragment through its empty constructor.
 */
public class ConfigFragment extends Fragment {

    private String content;

    public ConfigFragment() {
    }

    public ConfigFragment(String mContent) {
        this.content = mContent;
        Bundle args = new Bundle();
        args.putString("content", mContent);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, since the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fg_content,container,false);
        TextView txt = (TextView)view.findViewById(R.id.txt_content);
        content = getArguments().getString("content");
        txt.setText(content);
        return view;
    }
}
