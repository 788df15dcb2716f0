/*
 * Base fragment that inflates a layout chosen by the subclass, loads data through App.get().run
 * and then builds the UI through the handler. Subclasses supply getLayoutID, initData and initUI.
 * initUI is reached only after initData returns without throwing, and an exception from either
 * step is passed to showError.
 */
package com.britemex.dakota.gps;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.android.I2hFragment;
import com.britemex.dakota.App;

public abstract class I2hLoaderFragment extends I2hFragment {

    private static Logger logger = Logger.getLogger(I2hLoaderFragment.class);

    /**
     * Created when the fragment is constructed, so posted UI work runs on the looper of the thread
     * that constructed it.
     */
    protected Handler h = new Handler();

    View contentPanel;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        contentPanel = inflater.inflate(getLayoutID(), container, false);

        App.get().run(new Runnable(){

            @Override
            public void run(){
                try {
                    initData();

                    h.post(new Runnable(){

                        @Override
                        public void run() {
                            try {
                                initialiseUI();
                            }catch(Exception e){
                                showError(e);
                            }
                        }
                    });
                }catch(Exception e){
                    showError(e);
                }

            }
        });

        return contentPanel;
    }

    protected void initialiseUI() throws Exception{
        initUI();
    }

    /**
     * Searches only the inflated layout. On a miss the message is printed with a stack trace only
     * when debug logging is on, and null is still returned.
     */
    protected View findViewById(int id) {
        View v = contentPanel.findViewById(id);
        if (v == null){
            String err = "No resource found with id("+id+") in this: "+ Printer.print(contentPanel);
            if (logger.isDebug())
                Printer.printStack(err);
        }
        return v;
    }

    protected abstract int getLayoutID();

    protected abstract void initData() throws Exception;

    protected abstract void initUI() throws Exception;

}
