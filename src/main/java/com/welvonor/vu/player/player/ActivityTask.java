package com.welvonor.vu.player.player;

/**
 * Runs one of MainActivity's UI steps, picked by task:
 * 0 payment confirmed, 1 payment pending, 2 load the images, 3 recreate after the payment.
 */
class ActivityTask implements Runnable {
    private final MainActivity activity;
    private final int task;

    ActivityTask(MainActivity activity, int task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void run() {
        switch (task) {
            case 0:
                MainActivity.showPaymentConfirmedFor(activity);
                break;
            case 1:
                MainActivity.showPaymentPendingToast(activity);
                break;
            case 2:
                MainActivity.loadImagesFromCreate(activity);
                break;
            case 3:
                MainActivity.recreateAfterPayment(activity);
                break;
        }
    }
}
