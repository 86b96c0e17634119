/*
 * Loads the environment's cameras on a worker thread into MainActivity.cameras. A null result
 * shows a toast while resumed, waits three seconds and posts CameraRetryTask. A list, even an
 * empty one, posts ShowCamerasTask and clears navigating.
 */
package br.ind.cs.segplace;

import br.com.evvonia.seekatvoipclient.Trace;

class CameraLoadThread extends Thread {
    final MainActivity mainActivity;
    final int retries;

    CameraLoadThread(MainActivity mainActivity, int retries) {
        super();
        this.mainActivity = mainActivity;
        this.retries = retries;
    }

    @Override
    public void run() {
        mainActivity.cameras = MainActivity.voipListener.getCamerasAmbiente();
        // A null list marks a failed fetch; an empty list is shown as it is.
        if (mainActivity.cameras == null) {
            if (mainActivity.resumed) {
                mainActivity.runOnUiThread(new CameraConnectionLostToast(this));
            }
            try {
                sleep(3000);
            } catch (InterruptedException e) {
                Trace.e("Interface", "ERRO", e);
            }
            mainActivity.runOnUiThread(new CameraRetryTask(this));
        } else {
            mainActivity.runOnUiThread(new ShowCamerasTask(this));
            mainActivity.navigating = false;
        }
    }
}
