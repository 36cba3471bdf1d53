/*
 * React package that extends the stock MainReactPackage. It keeps every built-in native module and
 * appends providers for five app modules, each built lazily with the React context. It also swaps
 * the built-in SwipeRefreshLayoutManager for the app's RCTSwipeRefreshLayoutManager and adds
 * SignaturePadViewManager. MainActivity registers it as one of its React packages.
 */
package com.galrator.react;

import com.galrator.react.component.RCTSwipeRefreshLayoutManager;
import com.galrator.react.component.SignaturePadViewManager;
import com.galrator.react.module.AESModule;
import com.galrator.react.module.AppInfoModule;
import com.galrator.react.module.PaymentModule;
import com.galrator.react.module.SplashModule;
import com.galrator.react.module.WeChatModule;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.swiperefresh.SwipeRefreshLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import javax.inject.Provider;

public class AddPackageManager extends MainReactPackage {
    @Override
    public List<ModuleSpec> getNativeModules(final ReactApplicationContext context) {
        List<ModuleSpec> originModules = super.getNativeModules(context);
        // Copies the parent's list into an ArrayList, so it can be extended whatever kind of list
        // the parent returned.
        final List<ModuleSpec> newModules = new ArrayList<>(originModules);
        // Each Provider creates its module only when React requests it, using the context captured
        // from this call.
        newModules.add(new ModuleSpec(SplashModule.class,
            new Provider<NativeModule>() {
                @Override
                public NativeModule get() {
                    return new SplashModule(context);
                }
            }));

        newModules.add(new ModuleSpec(AppInfoModule.class,
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new AppInfoModule(context);
                    }
                }));

        newModules.add(new ModuleSpec(WeChatModule.class,
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new WeChatModule(context);
                    }
                }));
        newModules.add(new ModuleSpec(PaymentModule.class,
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new PaymentModule(context);
                    }
                }));
        newModules.add(new ModuleSpec(AESModule.class,
                new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new AESModule(context);
                    }
                }));

        return newModules;
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // Declares no JS modules of its own.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Copied for the same reason; the ListIterator lets entries be removed during the walk
        // without a ConcurrentModificationException.
        List<ViewManager> viewManagerList = new ArrayList<>(super.createViewManagers(reactContext));
        ListIterator<ViewManager> viewManagerListIterator = viewManagerList.listIterator();
        while (viewManagerListIterator.hasNext()) {
            ViewManager manager = viewManagerListIterator.next();
            // The filter runs before the adds below, so the replacement survives even if it
            // subclasses SwipeRefreshLayoutManager.
            if (manager instanceof SwipeRefreshLayoutManager)
                viewManagerListIterator.remove();
        }
        viewManagerList.add(new SignaturePadViewManager());
        viewManagerList.add(new RCTSwipeRefreshLayoutManager());
        return viewManagerList;
    }
}
