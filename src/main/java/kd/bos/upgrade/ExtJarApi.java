/*
 * Stores, lists, switches on or off and removes extension jar packages kept as rows of
 * T_META_EXT_JAR on the meta database route. Each row holds the jar bytes, a CRC32 hash of those
 * bytes, an enabled flag written as the string "1" or "0", and app and isv codes cut to column
 * length by trim. The save methods look up existing rows by trimmed number and compare the stored
 * hash with a freshly computed one, so unchanged jars are not written again. Delete and clear go
 * through checkHasPermission first, while enable, disable and the write methods do not.
 */
package kd.bos.upgrade;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.CRC32;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

public class ExtJarApi {
    private static final Log log = LogFactory.getLog(ExtJarApi.class);

    /**
     * The placeholder order must match every params array built in insert and both save methods:
     * id, number, description, enabled flag, jar bytes, hash, timestamp, modifier id, app, isv.
     */
    private static final String INSERT_SQL = "INSERT INTO T_META_EXT_JAR(" + "fid,fnumber,fdescription," + "fenabled," + "fjar," + "fhash," + "flast_modified_time," + "flast_modifier," + "fapp," + "fisv" + ")values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * 重置 ClassManager
     */
    public static void reset(String accountId) throws Exception {
        select();
        ClassManager.reset(accountId);
    }

    /**
     * 验证是否需要启动扩展包加载
     *
     * @return true-需要启动，false-不需要启动
     */
    public static boolean select() {
        String sql = "SELECT 1 FROM T_META_EXT_JAR";
        // ResultSet::next acts as the handler, so the result is true as soon as one row exists and
        // false for an empty table.
        return DB.query(DBRoute.meta, sql, ResultSet::next);
    }

    /**
     * 删除指定的扩展包
     */
    public static boolean delete(long id) {
        // The admin check runs before the delete; see checkHasPermission for the requests that
        // pass it without a user.
        if (!checkHasPermission()) {
            log.error("no permission to delete, curUserId={}", Optional.ofNullable(RequestContext.get()).map(RequestContext::getCurrUserId).orElse(null));
            throw new KDBizException("no permission to delete");
        }
        String sql = "DELETE FROM T_META_EXT_JAR WHERE fid=?";
        return DB.execute(DBRoute.meta, sql, new Object[]{id});
    }

    /**
     * 启用指定的扩展包
     */
    public static boolean enable(long id) {
        String sql = "UPDATE T_META_EXT_JAR SET fenabled=? WHERE fid=?";
        // The flag is written as the string "1", the same value insert and save use for new rows.
        return DB.execute(DBRoute.meta, sql, new Object[]{"1", id});
    }

    /**
     * 禁用指定的扩展包
     */
    public static boolean disable(long id) {
        String sql = "UPDATE T_META_EXT_JAR SET fenabled=? WHERE fid=?";
        return DB.execute(DBRoute.meta, sql, new Object[]{"0", id});
    }

    /**
     * 启用“部署包”
     */
    public static boolean enableDeployJar() {
        // There is no WHERE clause, so this switches on every row of the table at once.
        String sql = "UPDATE T_META_EXT_JAR SET fenabled=?";
        return DB.execute(DBRoute.meta, sql, new Object[]{"1"});
    }

    /**
     * 禁用“部署包”
     */
    public static boolean disableDeployJar() {
        // There is no WHERE clause, so every row is switched off, not only one package.
        String sql = "UPDATE T_META_EXT_JAR SET fenabled=?";
        return DB.execute(DBRoute.meta, sql, new Object[]{"0"});
    }

    /**
     * 清空列表
     */
    public static void clear() {
        if (!checkHasPermission()) {
            log.error("no permission to clear, curUserId={}", Optional.ofNullable(RequestContext.get()).map(RequestContext::getCurrUserId).orElse(null));
            throw new KDBizException("no permission to clear");
        }
        // Truncate empties the whole table, and it runs only after the permission check has
        // passed.
        String sql = "TRUNCATE TABLE T_META_EXT_JAR";
        DB.execute(DBRoute.meta, sql);
    }

    /**
     * 保存单个扩展包
     *
     * @param number      扩展包名称（用于唯一定义扩展包）
     * @param description 扩展包描述
     * @param jar         扩展包数据
     * @param app         应用编码
     * @param isv         ISV 编码
     */
    public static void insert(String number, String description, byte[] jar, String app, String isv) {
        // No lookup by number is made here, unlike save, so calling this twice with the same
        // number writes two rows.
        long fid = IDService.get().genLongId();
        String fnumber = trim(number, 100);
        String fdescription = trim(description, 300);
        String fenabled = "1";
        // The CRC32 of the jar bytes is what save later compares to decide whether a stored jar
        // has changed.
        long fhash = getCRC(jar);
        Timestamp flast_modified_time = new Timestamp(System.currentTimeMillis());
        // The modifier is the numeric request user id, or 0 when that id is not made of digits
        // only.
        long flast_modifier = getCurrentUserId();
        String fapp = trim(app, 50);
        String fisv = trim(isv, 50);

        Object[] params = {fid, fnumber, fdescription, fenabled, jar, fhash, flast_modified_time, flast_modifier, fapp, fisv};
        DB.execute(DBRoute.meta, INSERT_SQL, params);
    }

    /**
     * 保存单个扩展包
     *
     * @param number      扩展包名称（用于唯一定义扩展包）
     * @param description 扩展包描述
     * @param jar         扩展包数据
     * @param app         应用编码
     * @param isv         ISV 编码
     */
    public static void save(String number, String description, byte[] jar, String app, String isv) {
        long fid = IDService.get().genLongId();
        String fnumber = trim(number, 100);
        String fdescription = trim(description, 300);
        String fenabled = "1";
        long fhash = getCRC(jar);
        Timestamp flast_modified_time = new Timestamp(System.currentTimeMillis());
        long flast_modifier = getCurrentUserId();
        String fapp = trim(app, 50);
        String fisv = trim(isv, 50);

        boolean hasNumber = false;

        // check if existed
        String existSql = "SELECT fnumber,fhash FROM T_META_EXT_JAR WHERE fnumber=?";
        Object[] existParams = {fnumber};

        // The handler reads only the first matching row and returns null when there is none, which
        // sends control to the insert branch below.
        Map<String, Object> mapExist = DB.query(DBRoute.meta, existSql, existParams, new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws Exception {
                Map<String, Object> map = null;
                if (rs.next()) {
                    map = new HashMap<>();
                    map.put("number", rs.getString(1));
                    // The hash column is read as a string and parsed back into a long before the
                    // comparison.
                    map.put("hash", rs.getString(2));
                }
                return map;
            }
        });

        if (mapExist == null) {
            Object[] params = {fid, fnumber, fdescription, fenabled, jar, fhash, flast_modified_time, flast_modifier, fapp, fisv};
            DB.execute(DBRoute.meta, INSERT_SQL, params);
        } else {
            // Equal hashes mean nothing is written. A different hash rewrites only the jar, hash
            // and time, so description, app, isv, modifier and enabled keep their stored values.
            long existHash = Long.parseLong((String) mapExist.get("hash"));
            if (fhash != existHash) {
                // Need to update jar, hash and last_modified_time
                String uSql = "UPDATE T_META_EXT_JAR SET fjar=?,fhash=?,flast_modified_time=? WHERE fnumber=?";
                Object[] uParams = {jar, fhash, flast_modified_time, fnumber};
                DB.execute(DBRoute.meta, uSql, uParams);
            }
        }
    }

    /**
     * 保存扩展包
     */
    public static void save(List<Map<String, Object>> lstJarInfo) {
        // nothing to persist; avoids building an empty IN clause
        if (lstJarInfo.isEmpty()) {
            return;
        }
        StringBuilder numbers;
        {
            List<String> lstNumber = new ArrayList<>(16);
            // numbers need to persist
            numbers = new StringBuilder();
            // One placeholder is added per entry. For example, three entries build "?,?,?," with a
            // trailing comma that is cut off next.
            for (int i = 0; i < lstJarInfo.size(); i++) {
                numbers.append("?,");
                lstNumber.add(trim((String) lstJarInfo.get(i).get("name"), 100));
            }
            // Dropping the last character turns "?,?,?," into "?,?,?". The early return above
            // guarantees there is at least one placeholder.
            numbers = new StringBuilder(numbers.substring(0, numbers.length() - 1));
            String existSql = "SELECT fnumber,fhash FROM T_META_EXT_JAR WHERE fnumber in (" + numbers + ")";

            Map<String, Object> numberHash = DB.query(DBRoute.meta, existSql, lstNumber.toArray(), new ResultSetHandler<Map<String, Object>>() {
                @Override
                public Map<String, Object> handle(ResultSet rs) throws Exception {
                    Map<String, Object> map = null;
                    // The map goes from stored number to hash string for each matching row. It
                    // stays null when no row matches, which the loop below checks before any
                    // lookup.
                    while (rs.next()) {
                        if (map == null) {
                            map = new HashMap<>();
                        }
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                }
            });

            List<Object[]> lstInsertParams = null;
            List<Object[]> lstUpdateParams = null;
            // Each entry is read by the keys name, desc, jar, app and isv, and the jar value is
            // cast to byte[].
            for (Map<String, Object> jarInfo : lstJarInfo) {
                String number = (String) jarInfo.get("name");
                String fnumber = trim(number, 100);
                String description = (String) jarInfo.get("desc");
                byte[] jar = (byte[]) jarInfo.get("jar");
                long fhash = getCRC(jar);
                String app = (String) jarInfo.get("app");
                String isv = (String) jarInfo.get("isv");
                Timestamp flast_modified_time = new Timestamp(System.currentTimeMillis());

                String hashOld = null;
                if (numberHash != null) {
                    // The lookup uses the trimmed number, the same form that was bound into the IN
                    // query, so long names still match their rows.
                    hashOld = (String) numberHash.get(fnumber);
                }

                // A missing or blank stored hash queues an insert. The lookup ran once before this
                // loop, so two entries with the same new name both queue inserts.
                if (StringUtils.isBlank(hashOld)) {
                    // insert
                    long fid = IDService.get().genLongId();
                    String fdescription = trim(description, 300);
                    String fenabled = "1";
                    long flast_modifier = getCurrentUserId();
                    String fapp = trim(app, 50);
                    String fisv = trim(isv, 50);
                    Object[] params = {fid, fnumber, fdescription, fenabled, jar, fhash, flast_modified_time, flast_modifier, fapp, fisv};
                    if (lstInsertParams == null) {
                        lstInsertParams = new ArrayList<>();
                    }
                    lstInsertParams.add(params);
                } else {
                    long existHash = Long.parseLong(hashOld);
                    // When the hashes match, the entry is skipped and adds nothing to either
                    // batch.
                    if (fhash != existHash) {
                        // update
                        Object[] uParams = {jar, fhash, flast_modified_time, fnumber};
                        if (lstUpdateParams == null) {
                            lstUpdateParams = new ArrayList<>();
                        }
                        lstUpdateParams.add(uParams);
                    }
                }
            }

            // Both batches run inside a handle opened with TX.requiresNew, and a batch runs only
            // when its list is non-empty.
            try (TXHandle h = TX.requiresNew()) {
                if (lstInsertParams != null && !lstInsertParams.isEmpty()) {
                    DB.executeBatch(DBRoute.meta, INSERT_SQL, lstInsertParams);
                }

                if (lstUpdateParams != null && !lstUpdateParams.isEmpty()) {
                    String uSql = "UPDATE T_META_EXT_JAR SET fjar=?,fhash=?,flast_modified_time=? WHERE fnumber=?";
                    DB.executeBatch(DBRoute.meta, uSql, lstUpdateParams);
                }
            }
        }
    }

    /**
     * 查询扩展包列表
     *
     * @return 扩展包列表
     */
    public static List<Map<String, Object>> list() {
        // The jar bytes column is left out, so the listing carries metadata only.
        String sql = "SELECT  fid,fnumber,fdescription,fenabled,fhash,flast_modified_time,flast_modifier,fapp,fisv FROM T_META_EXT_JAR";
        return DB.query(DBRoute.meta, sql, new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                return ExtJarApi.toList(rs);
            }
        });
    }

    /**
     * 删除指定的扩展包
     */
    public static int[] delete(List<Object[]> jarNameList) {
        // Null or empty input returns null before the permission check is made.
        if (jarNameList == null || jarNameList.isEmpty()) {
            return null;
        }

        if (!checkHasPermission()) {
            log.error("no permission to delete, curUserId={}", Optional.ofNullable(RequestContext.get()).map(RequestContext::getCurrUserId).orElse(null));
            throw new KDBizException("no permission to delete");
        }

        // Each Object[] supplies the single fnumber parameter, and the result is the per-statement
        // count array from executeBatch.
        String sql = "DELETE FROM T_META_EXT_JAR WHERE fnumber=?";
        return DB.executeBatch(DBRoute.meta, sql, jarNameList);
    }

    private static boolean checkHasPermission() {
        // A missing request context, a null user id or an id of 0 returns true without asking
        // PermissionService. Any other id is passed to isAdminUser.
        Long userId = Optional.ofNullable(RequestContext.get()).map(RequestContext::getCurrUserId).orElse(null);
        if (userId == null || userId == 0L) {
            return true;
        }

        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        return permissionService.isAdminUser(userId);
    }

    private static String trim(String s, int maxLength) {
        // Null or empty input becomes a single space. Lengths below maxLength are kept, and
        // anything longer is cut to maxLength-2 chars plus "..". For example, a 60-char app code
        // with limit 50 becomes 48 chars plus "..", and a string of exactly 50 chars is cut as
        // well.
        if (s == null || s.length() == 0) {
            return " ";
        } else if (s.length() < maxLength) {
            return s;
        } else {
            return s.substring(0, maxLength - 2) + "..";
        }
    }

    private static long getCurrentUserId() {
        // RequestContext.get() is used without a null check, so a request context must be present.
        // A digit string beyond the long range makes parseLong throw.
        String userId = RequestContext.get().getUserId();
        if (isNumber(userId)) {
            return Long.parseLong(userId);
        }
        return 0L;
    }

    private static boolean isNumber(String userId) {
        // Only ASCII digits pass: "123" is accepted, while "-1", "12a" and "" are not.
        if (userId == null || userId.isEmpty()) {
            return false;
        }
        for (int i = 0; i < userId.length(); i++) {
            char c = userId.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static long getCRC(byte[] jar) {
        CRC32 crc = new CRC32();
        // The CRC32 value lies between 0 and 4294967295, so it always fits in a long without going
        // negative.
        crc.update(jar);
        return crc.getValue();
    }

    private static List<Map<String, Object>> toList(ResultSet rs) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<>(10);
        while (rs.next()) {
            // LinkedHashMap keeps the keys in column order, and each key drops the column's f
            // prefix, such as fnumber becoming number.
            Map<String, Object> item = new LinkedHashMap<>(16);
            item.put("id", rs.getObject("fid"));
            item.put("number", rs.getObject("fnumber"));
            item.put("description", rs.getObject("fdescription"));
            item.put("enabled", rs.getObject("fenabled"));
            item.put("hash", rs.getObject("fhash"));
            item.put("last_modified_time", rs.getObject("flast_modified_time"));
            item.put("last_modifier", rs.getObject("flast_modifier"));
            item.put("app", rs.getObject("fapp"));
            item.put("isv", rs.getObject("fisv"));
            list.add(item);
        }
        return list;
    }

}
