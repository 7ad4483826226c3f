/*
 * Builds an AdMob ad request whose personalization depends on a consent flag kept in the app's
 * private shared preferences. Without the stored flag, the request carries the "npa"="1" network
 * extra, which asks for non-personalized ads.
 */
package gmin.app.flashsms.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdConsentHelper {
    public boolean isEuConsentStored(Context context){
        SharedPreferences sh=context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
        // A missing key reads as false, so no stored consent means a non-personalized request.
        return sh.getBoolean(context.getString(R.string.appShPref_admobcns_eu),false);
    }

    public AdRequest buildAdRequest(Context context){
        AdRequest adRequest=null;
        try {
            if(isEuConsentStored(context)){
                adRequest = new AdRequest.Builder().build();
            }
            else{
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }
        } catch (Exception e) {

        }
        // Stays null if building throws, because the exception is swallowed.
        return adRequest;
    }
}
