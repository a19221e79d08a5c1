/*
 * Stand-in for the application's own user table: the example's casUserDao bean, with the user
 * codes and ids set in its Spring XML.
 */
package stub;

import com.sf.integration.cas.dao.ICASUserDao;

import java.util.Map;

public class MapCasUserDao implements ICASUserDao {

    private Map<String, Long> users;

    public void setUsers(Map<String, Long> users) {
        this.users = users;
    }

    public Long getUserId(String userCode) {
        return users.get(userCode);
    }

    public String getUserCode(Long userId) {
        for (Map.Entry<String, Long> user : users.entrySet()) {
            if (user.getValue().equals(userId)) return user.getKey();
        }
        return null;
    }
}
