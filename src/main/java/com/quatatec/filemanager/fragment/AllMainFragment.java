/*
 * Lists the storage roots on the local "more" page. BaseFragment inflates the layout, then
 * initView binds the internal-storage row and the card row, each to its path. A row whose path is
 * null is hidden; any other row opens SDCardActivity, with that path and the row's label as
 * extras.
 */
package com.quatatec.filemanager.fragment;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.quatatec.filemanager.R;
import com.quatatec.filemanager.SDCardActivity;
import com.quatatec.filemanager.base.BaseFragment;
import com.quatatec.filemanager.utils.FileUtil;

//本地--->更多 存储根目录
public class AllMainFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_all_main;
    }

    /**
     * One row per storage root: the internal storage, and the removable card when there is one.
     * A tap opens SDCardActivity at that root.
     */
    @Override
    public void initView() {
        bindRoot(rootView.findViewById(R.id.tv_internal_storage),
                Environment.getExternalStorageDirectory().getAbsolutePath());
        bindRoot(rootView.findViewById(R.id.tv_sd_card),
                FileUtil.getExternalSdCardPath(getContext()));
    }

    private void bindRoot(final TextView rootText, final String path) {
        // A null path hides the row, so no tap can start SDCardActivity without a path.
        if (path == null) {
            rootText.setVisibility(View.GONE);
            return;
        }
        rootText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SDCardActivity.class);
                intent.putExtra("path", path);
                // The label is read when the row is tapped and becomes the opened page's "name".
                intent.putExtra("name", rootText.getText().toString());
                startActivity(intent);
            }
        });
    }
}
