/*
 * Tests a contact's photo under Robolectric: taking one through the camera screen, that screen's
 * path on a device without a camera, and removing a photo. Before each test, setUp resets the app,
 * registers camera 0 as a back camera and reports the camera feature. The tests sign in and open
 * or edit contacts through ContactDetailsTest's helpers. Pictures come from a shadow camera that
 * returns a real JPEG, which the app then saves and stores on the phone contact.
 */
package com.mivetor.anchor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

import com.mivetor.anchor.views.TakePhotoActivity;
import com.mivetor.anchor.views.contactdetails.ContactDetailsActivity;
import com.mivetor.anchor.views.widgets.CameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.mivetor.anchor.ContactDetailsTest.editPhoto;
import static com.mivetor.anchor.Screens.idle;
import static com.mivetor.anchor.ContactDetailsTest.menu;
import static com.mivetor.anchor.ContactDetailsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoTest.CameraTakingJpegs.class)
public class PhotoTest {

    /**
     * Robolectric's shadow camera, whose pictures are empty, handing the JPEG callback a real
     * (green) JPEG as a camera does.
     */
    @Implements(Camera.class)
    public static class CameraTakingJpegs extends ShadowCamera {
        /**
         * The Camera this shadow stands for, handed back to the JPEG callback as a real camera
         * would.
         */
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Either callback may be null; the raw callback is never called.
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(AddressBook.jpeg(Color.GREEN), camera);
            }
        }
    }

    @Before
    public void setUp() {
        ContactsTabTest.freshStart();
        // Camera 0 is back facing and rotated 90 degrees; the check that camera 0 was opened
        // relies on this id.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Without this feature the camera screen closes at once, as noCamera shows by turning it
        // off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** Take: the camera screen (back camera, flash on and off) saves a JPEG and returns its path; saved, it is the contact's photo. */
    @Test
    public void takePhotoAndSave() throws Exception {
        long id = ContactDetailsTest.signedInWithAnnAndBob();
        ContactDetailsActivity details = open("Ann Lee", ANN);
        menu(details, R.id.action_edit);
        // Taps the take option in the edit-photo dialog and returns the intent it started.
        Intent take = editPhoto(details, R.id.d_edit_photo_tv_take);
        assertEquals(TakePhotoActivity.class.getName(), take.getComponent().getClassName());

        TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class, take).setup().get();
        idle();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        CameraPreview preview = camera.findViewById(R.id.a_take_photo_cp);
        // The flash button toggles: the first click sets the mode on, the second sets it off.
        camera.findViewById(R.id.a_take_photo_rl_flashlight).performClick();
        idle();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, preview.getCameraParameters().getFlashMode());
        camera.findViewById(R.id.a_take_photo_rl_flashlight).performClick();
        idle();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, preview.getCameraParameters().getFlashMode());

        camera.findViewById(R.id.a_take_photo_rl_take_photo).performClick();
        idle();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The result extra is read as a plain file path, which must hold a JPEG.
        String path = shadowOf(camera).getResultIntent().getStringExtra("extra_new_photo_file_uri");
        assertTrue(AddressBook.isJpeg(Files.readAllBytes(new File(path).toPath())));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The most recent broadcast must name the saved file as a file URI.
        assertEquals("file://" + path, broadcasts.get(broadcasts.size() - 1).getDataString());

        // Robolectric does not route the result back, so it is delivered to the details screen by
        // hand with the same request intent.
        shadowOf(details).receiveResult(take, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        menu(details, R.id.action_save);
        // Saving ends by finishing the screen, which can take a while; the wait allows up to 20
        // seconds.
        Hosts.waitFor("the contact saved", 20, details::isFinishing);
        assertTrue(AddressBook.isJpeg(AddressBook.photo(id)));
    }

    /** On a device without a camera the camera screen says so and closes. */
    @Test
    public void noCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        assertTrue(camera.isFinishing());
        assertEquals(camera.getString(R.string.error_device_has_no_camera), ShadowToast.getTextOfLatestToast());
    }

    /** Remove is offered for a contact with a photo; saved, the phone contact has none. */
    @Test
    public void removePhoto() {
        ContactDetailsTest.signedInWithAnnAndBob();
        // Dan is a phone contact with a red JPEG photo, picked next so that he appears among the
        // app's contacts.
        long id = AddressBook.add("Dan Photo", DAN, AddressBook.jpeg(Color.RED));
        ContactsTabTest.pick(ANN, DAN);
        ContactDetailsActivity details = open("Dan Photo", DAN);
        menu(details, R.id.action_edit);
        details.findViewById(R.id.a_contact_details_iv_add_photo).performClick();
        idle();
        View remove = ((android.support.v4.app.DialogFragment) details.getSupportFragmentManager().findFragmentByTag("EditPhotoDF"))
                .getDialog().findViewById(R.id.d_edit_photo_tv_remove);
        // The remove option shows only because this contact already has a photo.
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        idle();

        menu(details, R.id.action_save);
        Hosts.waitFor("the contact saved", 20, details::isFinishing);
        assertEquals(details.getString(R.string.a_contact_details_changes_saved), ShadowToast.getTextOfLatestToast());
        // After the save the phone contact has no photo at all, not just an empty one.
        assertNull(AddressBook.photo(id));
    }

    /**
     * Ann is used by both contact tests, Dan only by removePhoto; the numbers must differ.
     */
    private static final String ANN = "+4915000000201";
    private static final String DAN = "+4915000000204";
}
