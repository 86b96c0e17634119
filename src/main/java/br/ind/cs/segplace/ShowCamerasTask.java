/*
 * Final UI-thread step of a camera load: opens the camera list from MainActivity.cameras.
 */
package br.ind.cs.segplace;

class ShowCamerasTask implements Runnable {
    final CameraLoadThread loadThread;

    ShowCamerasTask(CameraLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        loadThread.mainActivity.openCameraList();
    }
}
