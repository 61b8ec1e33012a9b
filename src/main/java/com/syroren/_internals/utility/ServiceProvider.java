/*
 * Discovers module loader classes in a package, collects the services each loader supplies, and
 * drives every registered service through its lifecycle in dependency order. register fills three
 * shared static maps: services from interface to implementation, a static dependency graph and a
 * dynamic dependency graph. loadServicesIfNeeded initializes services in the order topologicalSort
 * derives from the static graph, and unLoadServices deinitializes them in reverse and clears all
 * state. openServices and closeServices use the dynamic graph, opening services one after another
 * asynchronously and closing them in reverse. get looks services up by interface once they are
 * registered.
 */
package com.syroren._internals.utility;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.syroren.HMR;
import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;
import com.syroren.model.completion.OnFailure;
import com.syroren.model.completion.OnSuccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceProvider {

    /**
     * Guards load and unload, so a second load, or an unload without a load, does nothing.
     */
    private static boolean isLoaded = false;

    private static final String TAG = "ServiceProvider";

    /**
     * Loader instances created during loading; unLoadServices calls deInitModule on each in
     * HashSet order, which is unspecified.
     */
    private static final Set<ModuleLoader> loaders = new HashSet<>();
    /**
     * Maps the key a service was registered under to its implementation; a later register with the
     * same key replaces the earlier service.
     */
    private static final HashMap<Class, Service> services = new HashMap<>();

    /**
     * Init and deinit follow the static graph, while open and close follow the dynamic graph built
     * from the inherent and planting arrays; any dependency array may be null, which setFromArray
     * treats as empty.
     */
    public interface Service {
        Class[] staticDependencies();
        Class[] inherentDynamicDependencies();
        /**
         * Interfaces named here get this service's interface added to their own dynamic
         * dependencies, so they open after this service.
         */
        Class[] plantingDynamicDependencies();
        void initService();
        void openService(@NonNull RichCompletion completion);
        void closeService();
        void deInitService();
    }

    public interface ModuleLoader {
        Map<Class, Service> getServices();
        void initModule();
        void deInitModule();
    }

    /**
     * Keyed by registered interface; each value lists the interfaces that must be initialized
     * first.
     */
    private static final HashMap<Class, Set<Class>> staticDependencies = new HashMap<>();
    /**
     * Keyed by interface; each value lists the interfaces that must be opened first. A key can
     * exist without a registered service when only a planting dependency names it.
     */
    private static final HashMap<Class, Set<Class>> dynamicDependencies = new HashMap<>();

    /**
     * 加载模块，调用后完成Service配置（拓扑排序，初始化）
     * @param appContext
     * @param packageName 在该包下查找 SP*ModuleLoader 类
     */
    public static void loadServicesIfNeeded(Context appContext, String packageName) {
        if (isLoaded) return;

        Set<Class<?>> loaderClasses;
        // Only classes whose name after the last dot starts with SP and ends with ModuleLoader are
        // loaded, for example SPChatModuleLoader.
        loaderClasses = ReflectionExt.loadClasses(appContext, HMR.getVersion(), packageName, Object.class,
                new ReflectionExt.Filter() {
                    @Override
                    public boolean shouldAccept(String target) {
                        String simpleModuleName = target.substring(target.lastIndexOf(".")+1);
                        return simpleModuleName.startsWith("SP") && simpleModuleName.endsWith("ModuleLoader");
                    }
                });

        // A failing loader is logged and skipped; the other loaders still register their services.
        try {
            logLoadedModules(loaderClasses);
            registerServicesByModuleLoaders(loaderClasses);
        } catch (Exception e) {
            // Reached only for exceptions outside the per-loader catch, for example from
            // logLoadedModules; the graphs are still logged and init still runs over whatever was
            // registered.
            Log.e(TAG, Trace.method("loadServicesIfNeeded").
                    msg("Fail loading services"+ e.getLocalizedMessage()));
        }

        logDependencies("Static", staticDependencies);
        logDependencies("Dynamic", dynamicDependencies);

        // Dependencies come first, so each initService runs after those of the interfaces it
        // lists; services caught in a cycle are left out and never initialized.
        List<Service> sortedServices = topologicalSort(staticDependencies);
        for (Service service : sortedServices) {
            service.initService();
            Log.i(TAG, Trace.method("initService").msg(simpleServiceName(service.getClass())));
        }
        // Set only after every initService returns; if one throws, isLoaded stays false and a
        // later call runs discovery again.
        isLoaded = true;
    }

    public static void unLoadServices() {
        if (!isLoaded) return;

        List<Service> sortedServices = topologicalSort(staticDependencies);

        Log.i(TAG, Trace.method("unLoadServices").msg(namesForServices(sortedServices)));

        // Reversed so each service is deinitialized before the services it depends on.
        Collections.reverse(sortedServices);
        for (Service service : sortedServices) {
            service.deInitService();
            Log.i(TAG, Trace.method("unLoadServices").msg(simpleServiceName(service.getClass())));
        }

        for (ModuleLoader loader : loaders) {
            loader.deInitModule();
        }
        // Clearing everything lets a later loadServicesIfNeeded rebuild the graphs from fresh
        // loader instances.
        loaders.clear();
        services.clear();
        staticDependencies.clear();
        dynamicDependencies.clear();

        isLoaded = false;
    }

    private static void registerServicesByModuleLoaders(Set<Class<?>> loaderClasses) {
        for (Class<?> loaderClazz : loaderClasses) {
            // Each loader needs an accessible no-argument constructor. Otherwise this loader is
            // logged and skipped.
            try {
                // A class that does not implement ModuleLoader fails the cast and is handled by
                // the catch like a constructor failure.
                ModuleLoader loader = (ModuleLoader) loaderClazz.newInstance();
                loader.initModule();
                // Added before getServices runs, so a loader whose getServices throws is still
                // deinitialized on unload.
                loaders.add(loader);
                // This local map shadows the static services field; register still writes to the
                // static field.
                Map<Class, Service> services = loader.getServices();
                for (Map.Entry<Class, Service> entry : services.entrySet()) {
                    register(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                Log.e(TAG, Trace.method("registerServicesByModuleLoaders")
                        .msg("Fail loading " + loaderClazz.getName() + ": " + e.getLocalizedMessage()));
            }
        }
    }

    private static void logLoadedModules(Set<Class<?>> loaderClasses) {
        List<String> moduleNames = new ArrayList<>();
        for (Class<?> loaderClazz : loaderClasses) {
            moduleNames.add(simpleModuleName(loaderClazz.getSimpleName()));
        }
        Log.i(TAG, Trace.method("loadedModules").msg(TextUtils.join(", ", moduleNames)));
    }

    // Logs the dependency graph as a mermaid diagram
    private static void logDependencies(String name, Map<Class, Set<Class>> dependencies) {
        StringBuilder sb = new StringBuilder();
        sb.append("```mermaid\n")
                .append("graph TD\n");
        for (Map.Entry<Class, Set<Class>> oneService : dependencies.entrySet()) {
            Class from = oneService.getKey();
            // A service with no dependencies is written as a lone node so it still appears in the
            // diagram.
            if (oneService.getValue().size() == 0) {
                sb.append(simpleServiceName(from)).append("\n");
            }
            for (Class toClazz : oneService.getValue()) {
                sb.append(simpleServiceName(from)).append("-->").append(simpleServiceName(toClazz)).append("\n");
            }
        }
        sb.append("```");
        Log.i(TAG, Trace.method("dependencies").msg("%s\n%s", name, sb.toString()));
    }

    /**
     * Drops a trailing Service, so AuthService gives Auth.
     */
    private static String simpleServiceName(Class clazz) {
        String name = clazz.getSimpleName();
        if (name.endsWith("Service")) {
            name = name.substring(0, name.length()- "Service".length());
        }
        return name;
    }

    private static String namesForServices(List<Service> services) {
        List<String> names = new ArrayList<>();
        for (Service svc : services) {
            names.add(svc.getClass().getSimpleName());
        }
        return TextUtils.join(", ", names);
    }

    private static String simpleModuleName(String fullName) {
        if (!fullName.startsWith("SP")) {
            Log.e(TAG, Trace.method("simpleModuleName").info("SP", fullName));
        }
        if (!fullName.endsWith("ModuleLoader")) {
            Log.e(TAG, Trace.method("simpleModuleName").info("ModuleLoader", fullName));
        }
        // Cuts two characters for SP and twelve for ModuleLoader, so SPChatModuleLoader gives
        // Chat; the cut happens even after a mismatch is logged, and a name shorter than fourteen
        // characters throws StringIndexOutOfBoundsException.
        return fullName.substring(2, fullName.length()-"ModuleLoader".length());
    }

    /**
     * Each success callback recurses with the next position, so an openService starts only after
     * the previous one succeeds. Past the end it reports success, at once for an empty list.
     */
    private static void openServices(final List<Service> allServices, final int atPosition, final RichCompletion completion) {
        if (atPosition >= allServices.size()) {
            CompletionUtils.dispatchSuccess(completion);
            return;
        }
        final Service service = allServices.get(atPosition);

        service.openService(new RichCompletion().onSuccess(new OnSuccess() {
            @Override
            public void onSuccess() {
                Log.i(TAG, Trace.method("openService").msg("Success - %s", service.getClass().getSimpleName()));
                openServices(allServices, atPosition+1, completion);
            }
        }).onFailure(new OnFailure() {
            @Override
            public void onFailure(com.syroren.Error error) {
                Log.e(TAG, error, Trace.method("openService").msg("Failed - %s", service.getClass().getSimpleName()));
                // Closes the already opened services newest first; the failing service itself is
                // not closed. A failure at position 2 closes services 1 then 0.
                for (int pos = atPosition-1; pos >= 0; pos--) {
                    Service beClosedService = allServices.get(pos);
                    beClosedService.closeService();
                }
                CompletionUtils.dispatchFailure(completion, error);
            }
        }));
    }

    public static void openServices(@Nullable final RichCompletion completion) {
        // Sorting and the open chain start on the work executor, so this method returns before any
        // service opens.
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                List<Service> sortedServices = topologicalSort(dynamicDependencies);

                Log.i(TAG, Trace.method("openServices").msg(namesForServices(sortedServices)));

                openServices(sortedServices, 0, completion);
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread and closes every sorted service, whether or not it
     * opened.
     */
    public static void closeServices() {
        List<Service> sortedServices = topologicalSort(dynamicDependencies);

        Log.i(TAG, Trace.method("closeServices").msg(namesForServices(sortedServices)));

        // 排序结果中依赖项在前，反转后先关闭依赖于其他服务的服务
        Collections.reverse(sortedServices);

        for (Service service : sortedServices) {
            service.closeService();

            Log.i(TAG, Trace.method("closeService").msg(service.getClass().getSimpleName()));

        }
    }

    public static <Interface> Interface get(Class<Interface> serviceClass) {
        if (serviceClass == null) {
            Log.e(TAG, Trace.method("get").info("Exception", "null"));
            return null;
        }
        // Returns the first entry whose key is serviceClass or a subtype of it; with several
        // matches the HashMap iteration order decides which.
        for (Map.Entry<Class, Service> impl : services.entrySet()) {
            if (serviceClass.isAssignableFrom(impl.getKey())) {
                return (Interface) impl.getValue();
            }
        }

        Interface service = (Interface) services.get(serviceClass);
        // Reached only when no key matched above; the miss is logged and null is returned.
        if (service == null) {
            Log.e(TAG, Trace.method("get").info("Service Not Found:", serviceClass.getName()));
        }
        return service;
    }

    /**
     * 接口与实际服务关系
     * @param interfaceClass
     * @param service
     */
    public static void register(Class<?> interfaceClass, Service service) {
        services.put(interfaceClass, service);
        // put replaces any earlier static dependencies for this interface, while the dynamic sets
        // below accumulate across registrations.
        staticDependencies.put(interfaceClass, setFromArray(service.staticDependencies()));
        acquireDynamicDependencies(interfaceClass).addAll(setFromArray(service.inherentDynamicDependencies()));
        for (Class clazz : setFromArray(service.plantingDynamicDependencies())) {
            // Reversed edge: if X plants Y, Y's set gains X, so X opens before Y even though Y
            // never listed X.
            acquireDynamicDependencies(clazz).add(interfaceClass);
        }
    }

    private static Set<Class> acquireDynamicDependencies(Class<?> serviceClass) {
        Set<Class> dependencies = dynamicDependencies.get(serviceClass);
        // Created on first use, so a planted target gets a node even before or without its own
        // registration.
        if (dependencies == null) {
            dependencies = new HashSet<>();
            dynamicDependencies.put(serviceClass, dependencies);
        }
        return dependencies;
    }

    private static Set<Class> setFromArray(Class[] classes) {
        if (classes == null) {
            return new HashSet<>();
        }
        return new HashSet<>(Arrays.asList(classes));
    }

    // Orders services so that each one comes after the services it depends on
    @NonNull
    private static List<Service> topologicalSort(Map<Class, Set<Class>> graph) {
        // Works on a copy because the sort removes edges as it goes, leaving the shared graph
        // intact.
        Map<Class, Set<Class>> outEdges = cloneDependencies(graph);
        // Maps each node to the nodes that depend on it, the reverse of outEdges.
        Map<Class, Set<Class>> inEdges = new HashMap<>();
        int edges = 0;
        for (Class node : outEdges.keySet()) {
            inEdges.put(node, new HashSet<Class>());
        }
        // A dependency on an interface that is not in the graph imposes no order.
        for (Set<Class> targets : outEdges.values()) {
            targets.retainAll(inEdges.keySet());
        }
        // Nodes with no remaining dependencies are ready to be emitted.
        List<Class> leafClasses = new ArrayList<>();
        for (Map.Entry<Class, Set<Class>> entry : outEdges.entrySet()) {
            Class from = entry.getKey();
            for (Class to : entry.getValue()) {
                inEdges.get(to).add(from);
                edges++;
            }
            if (entry.getValue().size() == 0) {
                leafClasses.add(from);
            }
        }

        ArrayList<Class> sortedClasses = new ArrayList<>();
        while (!leafClasses.isEmpty()) { // 随机找也无所谓
            // Example: A depends on B, B on nothing. Leaves start as [B] with edges 1; emitting B
            // removes A's edge, edges drops to 0, A becomes a leaf, giving [B, A].
            Class n = leafClasses.remove(0);
            sortedClasses.add(n);
            for (Class from : inEdges.get(n)) {
                outEdges.get(from).remove(n);
                edges--;
                if (outEdges.get(from).size() == 0) {
                    leafClasses.add(from);
                }
            }
        }

        // Leftover edges mean a cycle: with A->B and B->A no leaf ever appears, and those nodes
        // plus anything depending on them are missing from the result.
        if (edges != 0) {
            Log.e(TAG, Trace.method("topologicalSort")
                    .info("服务依赖异常，请检查它们的依赖关系", ""));
        }

        // An interface that only a planted dependency named has no service and is left out.
        ArrayList<Service> sortedServices = new ArrayList<>();
        for (Class clazz : sortedClasses) {
            if (services.containsKey(clazz)) sortedServices.add(services.get(clazz));
        }
        return sortedServices;
    }

    private static Map<Class, Set<Class>> cloneDependencies(Map<Class, Set<Class>> originDependencies) {
        Map<Class, Set<Class>> copy = new HashMap<>();
        for (Map.Entry<Class, Set<Class>> entry : originDependencies.entrySet()) {
            copy.put(entry.getKey(), new HashSet<Class>(entry.getValue()));
        }
        return copy;
    }
}
