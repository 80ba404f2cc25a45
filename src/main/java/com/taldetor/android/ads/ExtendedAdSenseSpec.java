/*
 * Adds optional user country, city, gender and age to an AdSense spec, each set through a setter
 * that returns this so calls can be chained. generateParameters then appends them as extra request
 * parameters, leaving out any value that was never set: null for the strings, -1 for the numbers.
 */
package com.taldetor.android.ads;

import android.content.Context;

import com.google.ads.AdSenseSpec;

import java.util.ArrayList;
import java.util.List;

public class ExtendedAdSenseSpec extends AdSenseSpec {

    public ExtendedAdSenseSpec(String googleAdSenseClientId) {
        super( googleAdSenseClientId );
    }

    private String mUserCountry;
    public String getUserCountry() {
    	return mUserCountry;
    }
    public String getUserCity() {
    	return mUserCity;
    }
    public ExtendedAdSenseSpec setUserCountry(String userCountry) {
        this.mUserCountry = userCountry;
        return this;
    }
    public ExtendedAdSenseSpec setUserCity(String userCity) {
        this.mUserCity = userCity;
        return this;
    }
    private String mUserCity;

    private int mUserGender = -1;
    public int getUserGender() {
        return mUserGender;
    }
    /**
     * @param gender only 1 or 2 is sent with the ad request
     */
    public ExtendedAdSenseSpec setUserGender( int gender ) {
        mUserGender = gender;
        return this;
    }

    private int mUserAge = -1;
    public int getUserAge() {
        return mUserAge;
    }
    /**
     * @param age only values from 1000 to 1006 are sent with the ad request
     */
    public ExtendedAdSenseSpec setUserAge( int age ) {
        mUserAge = age;
        return this;
    }

    @Override
    public List<Parameter> generateParameters(Context context) {
        // The base parameters are copied into a new ArrayList, and the extra entries are added
        // only to that copy.
        List<Parameter> p = new ArrayList<Parameter>( super.generateParameters( context ) );
        if (mUserCountry != null)
        	p.add(new Parameter("gl", mUserCountry));
        if (mUserCity != null)
        	p.add(new Parameter("gcs", mUserCity));
        // The range check drops the default -1 and anything else outside 1 to 2. For example,
        // gender 2 is sent as cust_gender=2, while gender 0 or 3 is skipped.
        if ( 1 <= mUserGender && mUserGender <= 2 )
        	p.add(new Parameter("cust_gender", Integer.toString(mUserGender)));
        // Age 1003 is sent as cust_age=1003, while the default -1 or a plain value such as 25 is
        // skipped.
        if ( 1000 <= mUserAge && mUserAge <=1006  )
        	p.add(new Parameter("cust_age", Integer.toString(mUserAge)));
        return p;
    }
}
