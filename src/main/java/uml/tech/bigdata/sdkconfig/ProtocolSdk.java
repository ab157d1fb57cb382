package uml.tech.bigdata.sdkconfig;

import cn.hutool.cron.CronUtil;
import cn.hutool.cron.task.Task;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns a "$"-separated message into named fields. The field names come from a protocol config,
 * a JSON array fetched over HTTP and fetched again on a cron, so a changed config needs no restart.
 */
public class ProtocolSdk {

    private final String url;

    private volatile List<String> fieldNames;

    public ProtocolSdk(String url, String cron) {
        this.url = url;
        // Loads once before scheduling, so fieldNames is set before any parse, and a failing first
        // fetch throws from the constructor.
        loadConfig();
        CronUtil.schedule(cron, (Task) this::loadConfig);
        CronUtil.start(true);
    }

    private void loadConfig() {
        fieldNames = JSONUtil.parseArray(HttpUtil.get(url)).toList(String.class);
    }

    /**
     * Splits the message as the whitelist filter does and maps each field to the name at its
     * position. Fields past the last name are left out.
     */
    public Map<String, String> parseProtocolString(String message) {
        // Reads the volatile field once, so a reload mid-parse can't mix two configs.
        List<String> names = fieldNames;
        // Adjacent separators count as one, so "H$t$$D1$1.5$2" gives five fields.
        String[] fields = StringUtils.split(message, "$");
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < fields.length && i < names.size(); i++) {
            map.put(names.get(i), fields[i]);
        }
        return map;
    }
}
