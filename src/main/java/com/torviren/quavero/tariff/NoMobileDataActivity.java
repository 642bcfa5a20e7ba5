package com.torviren.quavero.tariff;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.torviren.quavero.BaseActivity;
import com.torviren.quavero.R;

/**
 * Asks for the monthly mobile data usage when the phone holds no mobile data history. The amount
 * (MB per month) and the network type are stored through MobileDataHandler, which then makes up
 * the data usage that bills are computed on.
 */
public class NoMobileDataActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame, new NoMobileDataFragment(), NoMobileDataFragment.TAG).commit();
        }
    }

    public static class NoMobileDataFragment extends Fragment implements View.OnClickListener {
        static final String TAG = "no_mobile_data";

        public static NoMobileDataFragment get(FragmentManager fragmentManager) {
            return (NoMobileDataFragment) fragmentManager.findFragmentByTag(TAG);
        }

        private EditText usageView;
        private RadioGroup networkTypeGroup;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_no_mobile_data, container, false);
            usageView = (EditText) view.findViewById(R.id.mobile_data_usage);
            networkTypeGroup = (RadioGroup) view.findViewById(R.id.network_type);
            if (MobileDataHandler.prefsContainsMobileDataUsage(getActivity())) {
                usageView.setText(String.valueOf(MobileDataHandler.getMobileDataUsage(getActivity())));
            }
            String networkType = MobileDataHandler.getMobileDataNetworkType(getActivity());
            networkTypeGroup.check("2G".equals(networkType) ? R.id.network_2g
                    : "4G".equals(networkType) ? R.id.network_4g : R.id.network_3g);
            view.findViewById(R.id.save).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            String usage = usageView.getText().toString();
            if (TextUtils.isEmpty(usage)) {
                usageView.setError(getString(R.string.no_mobile_data_required));
                return;
            }
            int checked = networkTypeGroup.getCheckedRadioButtonId();
            // The no-data flag is cleared while the type and the amount are stored, so that the
            // preference listeners act once, when the flag is set again with both in place (a run
            // of the 6-month comparison clears it, and the amount alone would then be ignored).
            MobileDataHandler.setNoMobileDataUsage(getActivity(), false);
            MobileDataHandler.setMobileDataNetworkType(getActivity(),
                    checked == R.id.network_2g ? "2G" : checked == R.id.network_4g ? "4G" : "3G");
            MobileDataHandler.setMobileDataUsage(getActivity(), Integer.parseInt(usage));
            MobileDataHandler.setNoMobileDataUsage(getActivity(), true);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
