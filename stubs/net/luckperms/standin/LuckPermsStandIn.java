// Stand-in for the LuckPerms plugin: implements the real LuckPerms API interfaces (only the members this mod calls),
// holding per-player permission nodes, meta and primary group set by the host console verbs @perm, @meta and @group.
package net.luckperms.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;

/**
 * Everything here is held in memory and answered at once, so there is no storage, no group
 * inheritance and no wildcard resolution as in LuckPerms.
 */
public final class LuckPermsStandIn {
    private static final Map<UUID, Data> USERS = new ConcurrentHashMap<>();

    /** One player's data; unset nodes are UNDEFINED, the primary group starts as "default". */
    private static final class Data {
        final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
        final Map<String, String> meta = new ConcurrentHashMap<>();
        volatile String primaryGroup = "default";
    }

    private LuckPermsStandIn() {
    }

    /** Registers the plugin behind the real LuckPermsProvider (its register method is package-private). */
    public static void install() {
        LuckPerms api = proxy(LuckPerms.class, (method, args) ->
                method.getName().equals("getUserManager") ? proxy(UserManager.class, LuckPermsStandIn::userManager) : unsupported(method));
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not register the LuckPerms stand-in", e);
        }
    }

    public static void setPermission(UUID player, String node, boolean value) {
        data(player).permissions.put(node.toLowerCase(), value);
    }

    public static void setMeta(UUID player, String key, String value) {
        data(player).meta.put(key, value);
    }

    public static void setGroup(UUID player, String group) {
        data(player).primaryGroup = group;
    }

    private static Data data(UUID player) {
        return USERS.computeIfAbsent(player, id -> new Data());
    }

    private static Object userManager(Method method, Object[] args) {
        return switch (method.getName()) {
            case "loadUser" -> CompletableFuture.completedFuture(user((UUID) args[0]));
            // Any UUID gives a user here, with empty data if nothing was ever set for it;
            // LuckPerms's getUser gives null for a user that is not loaded.
            case "getUser" -> args[0] instanceof UUID id ? user(id) : null;
            default -> unsupported(method);
        };
    }

    private static User user(UUID id) {
        Data data = data(id);
        CachedPermissionData permissions = proxy(CachedPermissionData.class, (method, args) -> {
            if (!method.getName().equals("checkPermission")) return unsupported(method);
            // Only the exact node, lowercased, is looked up, so a node granted through the primary
            // group or matched by a wildcard stays UNDEFINED, where LuckPerms would resolve it.
            Boolean value = data.permissions.get(((String) args[0]).toLowerCase());
            return value == null ? Tristate.UNDEFINED : Tristate.of(value);
        });
        CachedMetaData meta = proxy(CachedMetaData.class, (method, args) -> switch (method.getName()) {
            // Only the one-argument getMetaValue is answered; the overload that takes a value
            // transformer throws here.
            case "getMetaValue" -> args.length == 1 ? data.meta.get(args[0]) : unsupported(method);
            case "getPrimaryGroup" -> data.primaryGroup;
            default -> unsupported(method);
        });
        CachedDataManager cached = proxy(CachedDataManager.class, (method, args) -> switch (method.getName()) {
            case "getPermissionData" -> permissions;
            case "getMetaData" -> meta;
            default -> unsupported(method);
        });
        return proxy(User.class, (method, args) -> switch (method.getName()) {
            case "getPrimaryGroup" -> data.primaryGroup;
            case "getCachedData" -> cached;
            default -> unsupported(method);
        });
    }

    private interface Handler {
        Object call(Method method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Handler handler) {
        InvocationHandler invocation = (self, method, args) -> switch (method.getName()) {
            case "toString" -> type.getSimpleName() + "(LuckPerms stand-in)";
            case "hashCode" -> System.identityHashCode(self);
            case "equals" -> self == args[0];
            default -> handler.call(method, args == null ? new Object[0] : args);
        };
        return type.cast(Proxy.newProxyInstance(LuckPermsStandIn.class.getClassLoader(), new Class<?>[] {type}, invocation));
    }

    private static Object unsupported(Method method) {
        throw new UnsupportedOperationException("LuckPerms stand-in: " + method.getName() + " is not called by this mod");
    }
}
