/*
 * Orders status bar notifications newest first by post time, so sorting a list puts the most
 * recently posted one at index zero.
 */
package br.com.evvonia.seekatvoipclient.token;

import android.service.notification.StatusBarNotification;

import java.util.Comparator;

class CustomStatusBarNotificationComparator implements Comparator<StatusBarNotification> {
    @Override
    public int compare(StatusBarNotification o1, StatusBarNotification o2) {
        if (o1.getPostTime() > o2.getPostTime()){
            return -1;
        } else if (o1.getPostTime() == o2.getPostTime()){
            return 0;
        } else {
            return 1;
        }
    }
}
