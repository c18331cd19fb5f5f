/*
 * Displays the "after" capture bitmap held by the shared DataManager in an image view of its
 * inflated layout. onCreate fetches the DataManager singleton, and onCreateView inflates the
 * layout and posts afterImageLoad to the main looper. That load reads the capture and binds it, so
 * it only runs once the view object exists.
 */
package vd.samsung.mobilecalibration.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.util.Logger;

public class CompleteAfterFragment extends Fragment {
    private static final String TAG = "CompleteAfterFragment";
    private View mView;
    /**
     * Set in onCreate, which the fragment lifecycle runs before onCreateView, so the posted load
     * can use it.
     */
    private DataManager dManager;
    private ImageView imageView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG,"onCreate");
        dManager = DataManager.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.d(TAG,"onCreateView");
        mView = inflater.inflate(R.layout.fragment_complete_after, container, false);
        // Load the captured image on the main thread, which alone may touch the views, once the
        // view has been returned
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                afterImageLoad();
            }
        });

        return mView;
    }

    /**
     * When no capture is stored, the image view keeps whatever the layout gives it. Any exception
     * from the lookup or binding is printed and swallowed rather than thrown.
     */
    private void afterImageLoad(){
        imageView = (ImageView)mView.findViewById(R.id.afterContentImageView);
        getResources().getAssets();
        Bitmap imgAfterBmp  = null;
        try{
            imgAfterBmp = dManager.getAfterCapture();
            if(imgAfterBmp != null){
                imageView.setImageBitmap(imgAfterBmp);
                // Asks for a redraw of the page now that its bitmap has changed.
                mView.invalidate();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
