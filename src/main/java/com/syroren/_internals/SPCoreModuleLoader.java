/*
 * Gives ServiceProvider the core services, keyed by the interface class that callers look up, as
 * the example does with HMR.getService(MQService.class). The map is built on each call with new
 * MQServiceImpl and UserServiceImpl objects, while PrefStorage comes from its static storage()
 * accessor. Module init and deinit do no work.
 */
package com.syroren._internals;

import com.syroren._internals.mq.MQService;
import com.syroren._internals.mq.MQServiceImpl;
import com.syroren._internals.user.UserService;
import com.syroren._internals.user.UserServiceImpl;
import com.syroren._internals.utility.PrefStorage;
import com.syroren._internals.utility.ServiceProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the core services. ServiceProvider finds this class by its SP...ModuleLoader name.
 */
public final class SPCoreModuleLoader implements ServiceProvider.ModuleLoader {

    public SPCoreModuleLoader() {
    }

    @Override
    public Map<Class, ServiceProvider.Service> getServices() {
        // A fresh map and fresh impl objects on every call, so two calls yield two distinct
        // MQServiceImpl instances.
        Map<Class, ServiceProvider.Service> services = new HashMap<>();
        services.put(MQService.class, new MQServiceImpl());
        services.put(PrefStorage.class, PrefStorage.storage());
        services.put(UserService.class, new UserServiceImpl());
        return services;
    }

    @Override
    public void initModule() {
        // nothing to prepare
    }

    @Override
    public void deInitModule() {
        // nothing to release
    }
}
