/*
 * Carries an image name and location plus four timing values, for download and upgrade, on top of
 * the base command values.
 */
package com.mivaza.api.client.model.device.command;

import com.google.common.base.MoreObjects;

/**
 * A negative timing value is not given; SpsCommandService fills in its default.
 */
public class FotaCommand extends SpsBaseCommand {

    private String imageName;

    private String imageLocation;

    /**
     * All four timing fields start at -1. A timing that is never set is therefore left for the
     * default to fill, while any value from 0 up counts as given.
     */
    private int downloadTimeDiff = -1;

    private int downloadTimeWindow = -1;

    private int upgradeTimeDiff = -1;

    private int upgradeTimeWindow = -1;

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public void setImageLocation(String imageLocation) {
        this.imageLocation = imageLocation;
    }

    public int getDownloadTimeDiff() {
        return downloadTimeDiff;
    }

    public void setDownloadTimeDiff(int downloadTimeDiff) {
        this.downloadTimeDiff = downloadTimeDiff;
    }

    public int getDownloadTimeWindow() {
        return downloadTimeWindow;
    }

    public void setDownloadTimeWindow(int downloadTimeWindow) {
        this.downloadTimeWindow = downloadTimeWindow;
    }

    public int getUpgradeTimeDiff() {
        return upgradeTimeDiff;
    }

    public void setUpgradeTimeDiff(int upgradeTimeDiff) {
        this.upgradeTimeDiff = upgradeTimeDiff;
    }

    public int getUpgradeTimeWindow() {
        return upgradeTimeWindow;
    }

    public void setUpgradeTimeWindow(int upgradeTimeWindow) {
        this.upgradeTimeWindow = upgradeTimeWindow;
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        // Appends the image and the four timings after the base entries, so toString shows eight
        // values; unset timings print as -1.
        return super.toStringHelper()
                .add("imageName", imageName)
                .add("imageLocation", imageLocation)
                .add("downloadTimeDiff", downloadTimeDiff)
                .add("downloadTimeWindow", downloadTimeWindow)
                .add("upgradeTimeDiff", upgradeTimeDiff)
                .add("upgradeTimeWindow", upgradeTimeWindow);
    }
}
