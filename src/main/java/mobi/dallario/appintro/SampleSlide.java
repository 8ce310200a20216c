/*
 * Serves as one intro page that inflates whichever layout id newInstance stored in its arguments.
 * On creation it passes itself to ContextCommons as an AfterSelectionLanguage. On the
 * catch_thiefies layout, the change_lang icon opens the ContextCommons language dialog. When
 * LanguageSelection is called back and a language is stored, it recreates the host activity so
 * that activity is rebuilt.
 */
package mobi.dallario.appintro;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mobi.dallario.Commons;
import mobi.dallario.ContextCommons;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class SampleSlide extends Fragment implements ContextCommons.AfterSelectionLanguage{

    /**
     * Argument key under which newInstance stores the layout id; onCreate and onCreateView read it
     * back.
     */
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    /**
     * Stays 0 when the arguments do not carry the key.
     */
    private int layoutResId;
    ImageView change_lang;

     public static SampleSlide newInstance(int layoutResId) {
        SampleSlide sampleSlide = new SampleSlide();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        // Keeping the id in the arguments instead of a constructor lets the framework restore it
        // when it rebuilds the fragment.
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
        // Passes this fragment, as an AfterSelectionLanguage, to
        // ContextCommons.settingAfterSelectionLanguage.
        ContextCommons.settingAfterSelectionLanguage(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);
        try {
            if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
                layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);

                // Only the catch_thiefies layout gets the language button; other slides are
                // returned exactly as inflated.
                if (layoutResId == R.layout.catch_thiefies) {
                    change_lang = (ImageView) view.findViewById(R.id.change_lang);
                    change_lang.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ContextCommons.ShowDialog(getActivity());
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // A missing change_lang view ends up here; the slide is still returned, just without
            // the click handler.
            ex.printStackTrace();
        }
        return view;
    }
    @Override
    public void onAttach(Context context) {
        // Passes a language-wrapped context up, the same wrapping IntroductionActivity applies to
        // its own base context.
        super.onAttach(MyContextWrapper.wrap(context, Commons.getLang(context)));
    }

    @Override
    public void LanguageSelection() {
        String lang = SelectQueries.getSetting(getActivity(), Settings.USERLANGUAGE);
        // A null setting is not equal to the empty string, so null also leads to recreate; only an
        // empty value skips it.
        if (!"".equalsIgnoreCase(lang)) {
            try {
                // Recreating the activity runs its attachBaseContext again, so the slides are
                // rebuilt with the newly stored language.
                getActivity().recreate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
