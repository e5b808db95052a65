package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.User;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.security.Algorithm;
import com.zensario.base.tool.security.Hasher;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.util.AppUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

// API key 管理器
public final class ApiKeyManager {
    public static final ApiKeyManager INSTANCE;

    static {
        INSTANCE = new ApiKeyManager();
    }

    // key -> userId 缓存
    private final Map<String, String> userIdsByKey;

    private ApiKeyManager() {
        userIdsByKey = new ConcurrentHashMap<>();
        reload();
    }

    /**
     * 从 DB 加载所有用户的 API key
     */
    public final void reload() {
        // The map is cleared and then refilled with database values, which are hashes, so
        // plain-key lookups after a reload go through the hash search in findUser.
        userIdsByKey.clear();
        ModelQueries.forEach(User.class, c -> c.addIsNotNull("R_API_KEY"), u -> {
            String previous = userIdsByKey.put(u.getStringAttribute("R_API_KEY"), u.getId());
        });
    }

    /**
     * 刷新用户的 API key，返回明文 key（数据库中只保存其 hash）
     */
    public final String refreshApiKey(User user) {
        String salt;
        // The salt is part of the hash, so a user without one cannot get a key.
        if (StringUtils.isBlank(salt = user.getSalt())) {
            throw ErrorType.PASSWORD_CHANGE_REQUIRED.newException();
        }
        // Drops the user's old cached key so it no longer resolves from the cache.
        userIdsByKey.entrySet().removeIf(e -> user.getId().equals(e.getValue()));
        String plainKey = AppUtils.generateApiKey();
        String hashed = Hasher.hash(plainKey + salt, Algorithm.SHA_256);
        userIdsByKey.put(plainKey, user.getId());
        user.setAttribute("R_API_KEY", (Object) hashed);
        user.save();
        new ApiKeyLog().save();
        // Other nodes are told to reload, since their caches still hold the old key.
        ClusterBroadcaster.INSTANCE.broadcast(EventType.API_KEY_REFRESH);
        return plainKey;
    }

    /**
     * 根据 API key 查找用户
     * O(1) 查询，miss 时通过 hash 比对从 DB 加载
     */
    public final User findUser(String apiKey) {
        String userId;
        // No key finds no user (the map refuses a null key).
        if (apiKey == null) {
            return null;
        }
        if ((userId = userIdsByKey.get(apiKey)) != null) {
            User user = ModelQueries.findById(User.class, userId);
            // A cached entry counts only when the key hashes to the user's stored hash: after a
            // reload the cache also holds the stored hashes themselves, which are no keys.
            if (user != null && Hasher.hash(apiKey + user.getSalt(), Algorithm.SHA_256).equals(user.getStringAttribute("R_API_KEY"))) {
                return user;
            }
        }
        // On a cache miss every user with a key is scanned and the candidate key is hashed with
        // each user's salt; a match is cached for the next call. Returns null when nothing
        // matches.
        User[] result = new User[1];
        ModelQueries.forEach(User.class, c -> c.addIsNotNull("R_API_KEY"), u -> {
            String storedHash;
            if ((storedHash = u.getStringAttribute("R_API_KEY")).equals(Hasher.hash(apiKey + u.getSalt(), Algorithm.SHA_256))) {
                userIdsByKey.put(apiKey, u.getId());
                result[0] = u;
            }
        });
        return result[0];
    }
}
