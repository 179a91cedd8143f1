package www.glinkwin.com.glink.ui;

import android.widget.BaseAdapter;

import www.glinkwin.com.glink.ui_adapter.CameraGridViewAdapter;

/**
 * The device grid of every brand but CALIMET and ZHONGTIAN: the ZHONGTIAN grid with the cells of
 * CameraGridViewAdapter, whose name bar posts message 1 (the device menu). The static mhandler is
 * the one both grids share, so a push alarm (4096) reaches whichever grid is shown.
 */
public class CameraGridViewList extends ZTCameraGridViewList {

    @Override
    protected BaseAdapter newAdapter() {
        CameraGridViewAdapter adapter = new CameraGridViewAdapter(getActivity(), null);
        adapter.handler = mhandler;
        return adapter;
    }
}
