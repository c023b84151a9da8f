package standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The statistics-log receiver: GET http://service.example/i/statlog?logs=URLenc(LOGS), where
 * LOGS is a JSON array (one element a row) or lines of text (one line a row). The rows are kept
 * ({@link State#logRows()}); the reply is {code:200, count:N}.
 */
final class StatsArea {

    StatsArea(final StandInServer server) {
        server.router().add("service.example", "/i/statlog", new Router.Handler() {
            @Override
            public Router.Reply handle(Router.Request req) {
                String logs = req.param("logs");
                JSONObject reply = new JSONObject(true);
                if (logs == null || logs.trim().isEmpty()) {
                    reply.put("code", 400);
                    reply.put("msg", "no logs");
                    return Router.Reply.json(reply);
                }
                List<String> rows = new ArrayList<String>();
                String text = logs.trim();
                if (text.startsWith("[")) {
                    JSONArray array = JSON.parseArray(text);
                    for (int i = 0; i < array.size(); i++) {
                        Object row = array.get(i);
                        rows.add(row instanceof String ? (String) row : JSON.toJSONString(row));
                    }
                } else {
                    for (String line : text.split("\r?\n")) {
                        if (!line.trim().isEmpty()) {
                            rows.add(line);
                        }
                    }
                }
                server.state().addLogRows(rows);
                reply.put("code", 200);
                reply.put("count", rows.size());
                return Router.Reply.json(reply);
            }
        });
    }
}
