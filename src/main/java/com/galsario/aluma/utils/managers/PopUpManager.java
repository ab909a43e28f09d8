/*
 * Queues dialogs and shows them one at a time, highest priority number first. The first addition
 * schedules a start two seconds later, and each addition before then restarts the delay, so a
 * burst is collected before anything shows. Pressing a button without a listener shows the next
 * dialog after 500 ms; a button with a listener runs it, ends the sequence and discards the rest
 * of the queue.
 */
package com.galsario.aluma.utils.managers;

import android.content.Context;
import android.os.Handler;

import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.models.PopUpObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PopUpManager {

    private Context context;
    private Handler handlePopUps;
    private Runnable runPopUpsHandle;
    private List<PopUpObject> queue = new ArrayList<PopUpObject>();
    /**
     * True while a sequence is running; additions then only join the queue and are reached by the
     * running chain.
     */
    private boolean isStarted = false;

    public PopUpManager(Context context) {
        this.context = context;
    }

    public void addToQueue(PopUpObject object) {
        // Cancel-and-repost restarts the delay, e.g. additions at 0 s and 1.5 s start the dialogs
        // at 3.5 s.
        if(!isStarted) {
            if(handlePopUps != null)
                handlePopUps.removeCallbacks(runPopUpsHandle);

            runPopUpsHandle = new Runnable() {
                @Override
                public void run() {
                    if(!isStarted)
                        showDialogs();
                }
            };

            handlePopUps = new Handler();
            handlePopUps.postDelayed(runPopUpsHandle, 2000);
        }

        queue.add(object);

        // Re-sorted descending after each insert, so index 0 holds the highest priority;
        // Collections.sort is stable, so equal priorities keep arrival order.
        Collections.sort(queue, new Comparator<PopUpObject>() {
            @Override
            public int compare(PopUpObject lhs, PopUpObject rhs) {
                if(lhs.getPriority() > rhs.getPriority())
                    return -1;
                else if(lhs.getPriority() < rhs.getPriority())
                    return 1;
                else
                    return 0;
            }
        });
    }

    /**
     * Removes and shows the head of the queue; on an empty queue it only clears isStarted, so the
     * next addToQueue schedules a new start.
     */
    private void showDialogs() {
        if(!queue.isEmpty()) {
            isStarted = true;

            // Cancels a start still pending, so the chain is not begun twice.
            if(handlePopUps != null)
                handlePopUps.removeCallbacks(runPopUpsHandle);

            PopUpObject object = queue.get(0);
            queue.remove(0);

            ErrorDialog.ShowEditDialog(object.getTitle(),
                    object.getDescription(),
                    object.getBtnLeftTitle(),
                    object.getBtnRightTitle(),
                    new ErrorDialog.ErrorDialogInteraction() {

                        @Override
                        public void onTopButtonClick() {
                            // A left listener ends the sequence: isStarted resets and remaining
                            // dialogs are dropped.
                            if(object.getListenerLeft() != null) {
                                object.getListenerLeft().onLeftClicked();
                                isStarted = false;
                                queue.clear();
                            }
                            else {
                                // Without a listener the next queued dialog is shown after 500 ms.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialogs();
                                    }
                                }, 500);
                            }
                        }

                        @Override
                        public void onBottomButtonClick() {
                            // Same rule as the left button, applied to the right listener.
                            if(object.getListenerRight() != null) {
                                object.getListenerRight().onRightClicked();
                                isStarted = false;
                                queue.clear();
                            }
                            else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialogs();
                                    }
                                }, 500);
                            }
                        }
                    },
                    context);
        }
        else {
            isStarted = false;
        }
    }

    /* pop-up priorities */
    public static class Priority {
        /**
         * Higher numbers sort earlier, so DEFCON_4 is shown before DEFCON_1.
         */
        public static final int DEFCON_1 = 1;
        public static final int DEFCON_2 = 2;
        public static final int DEFCON_3 = 3;
        public static final int DEFCON_4 = 4;
    }
}
