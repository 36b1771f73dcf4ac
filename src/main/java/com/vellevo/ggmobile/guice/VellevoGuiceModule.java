/*
 * Registers the app's Guice bindings: VellevoSettings requested with @Settings and VellevoConfig
 * requested with @Config are each served by their own provider.
 */
package com.vellevo.ggmobile.guice;

import com.google.inject.AbstractModule;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.push.FcmHandler;

public class VellevoGuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        requestInjection(VellevoSettingsProvider.class);
        // Only injection points marked @Settings go through the provider. The provider's own field
        // is unannotated, so it is resolved under a different key and does not loop back.
        bind(VellevoSettings.class).annotatedWith(Settings.class).toProvider(VellevoSettingsProvider.class);

        requestInjection(VellevoConfigProvider.class);
        bind(VellevoConfig.class).annotatedWith(Config.class).toProvider(VellevoConfigProvider.class);

        // static members of RequestBuilder and FcmHandler
        requestStaticInjection(RequestBuilder.class);

        requestStaticInjection(FcmHandler.class);
    }
}
