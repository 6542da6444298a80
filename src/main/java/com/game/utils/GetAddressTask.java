/*
 * Reverse-geocodes one Location on a background thread with an English-locale Geocoder, asking for
 * at most one address. The list is passed back to the IGetAddressContext in onPostExecute on the
 * main thread.
 */
package com.game.utils;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.game.utils.callback.IGetAddressContext;

import java.util.List;
import java.util.Locale;

public class GetAddressTask extends AsyncTask<Location, Void, List<Address> > {

        private IGetAddressContext mContext;

        GetAddressTask(IGetAddressContext ctx) {
            mContext = ctx;
        }

        @Override
        protected List<Address>  doInBackground(Location... location) {
            Log.d("GetAddressTask", " doInBackground");

            List<Address> list = null;
            try {

                // Only the first argument is used. A null location or any geocoder exception
                // yields a null list, which onPostExecute still passes on.
                Location loc = location[0];
                if (loc == null)
                    return list;
                Geocoder geo = new Geocoder(mContext.getContext(), Locale.ENGLISH);
                list = geo.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }


        @Override
        protected void onPostExecute(List<Address>  list) {
            mContext.onResult(list);
        }
    }
