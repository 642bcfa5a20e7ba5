/*
 * Extends the model-loading callbacks with a readiness flag and a way to clear that flag.
 */
package com.torviren.quavero.summary;

import com.torviren.quavero.tariff.TariffData;

interface ModelLoadingListener extends TariffData.OnModelsLoadListener {

    boolean isReady();

    void reset();
}
