/*
 * Receives the reply container once an AsyncHttpRequest completes.
 */
package com.ta.mwd.application;

import com.ta.mwd.model.MWCContainer;

public interface IAsyncHttpRequest {
    void onResponse(MWCContainer container);
}
