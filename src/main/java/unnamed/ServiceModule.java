package unnamed;

import com.mivetor.anchor.network.MediaTransmitter;

/**
 * Module providing the call controller and the media transmitter.
 */
public class ServiceModule {

    /**
     * Both methods take no arguments and return a new object per call.
     */
    CallController provideCallController() {
        return new CallController();
    }

    MediaTransmitter provideMediaTransmitter() {
        return new MediaTransmitter();
    }

}
