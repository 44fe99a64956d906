/*
 * Host stand-in: Google Play services installed on the kiosk, which Robolectric's host lacks.
 * Play services' own availability check (play-services-basement, served) then finds them, so
 * GoogleApiAvailability reports them available, as on the device. Registered for every run in
 * robolectric.properties.
 */
package standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GooglePlayServicesUtilLight.class, isInAndroidSdk = false)
public class PlayServices {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minimumVersion) {
        return ConnectionResult.SUCCESS;
    }
}
