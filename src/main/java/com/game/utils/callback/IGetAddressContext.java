/*
 * Callback that supplies a Context and receives the resolved addresses.
 */
package com.game.utils.callback;

import android.content.Context;
import android.location.Address;

import java.util.List;

public interface IGetAddressContext {

    Context getContext();
    void onResult(List<Address> address);
}
