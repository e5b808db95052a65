/*
 * Admin-only endpoints list, open forms for, save and delete Router records. Both save and remove
 * write inside a transaction and then reset the shared RouterRegistry and broadcast
 * ROUTER_REFRESH, so this node and the other cluster nodes drop their cached routing after any
 * change.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Router;
import com.zensario.book.domain.RouterRegistry;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;

import org.apache.commons.lang3.StringUtils;

public class RouterController extends BaseController {

   @AccessControl2(roles = Role.ADMIN)
   public ViewResult load() {
      // Every Router is serialized in LIST mode into one array for the "Routers" view.
      return new ViewResult("Routers", ModelQueries.toJsonArray(Router.class, JsonMode.LIST));
   }

   @AccessControl2(roles = Role.ADMIN)
   public ViewResult create() {
      // The form gets an empty object here, while update passes the stored record under a "router"
      // key.
      JsonObject json = new JsonObject();
      return new ViewResult("RouterForm", json);
   }

   @AccessControl2(roles = Role.ADMIN)
   public ViewResult update(Router router) {
      JsonObject json = new JsonObject();
      JsonObject routerObject = router.toJson(JsonMode.FORM);
      json.putValue("router", routerObject);
      return new ViewResult("RouterForm", json);
   }

   @AccessControl2(roles = Role.ADMIN)
   @Transactional
   public JsonObject save(JsonObject json) {
      Router router;
      String id = json.getString("id");
      // A blank or missing id creates a new Router; otherwise the stored one is loaded and its
      // four fields are overwritten from the request.
      if (StringUtils.isBlank(id) == true) {
         router = new Router();
      } else {
         router = ModelQueries.getById(Router.class, id);
      }

      router.setName(json.getString("name"));
      router.setDescription(json.getString("description"));
      router.setFrom(json.getString("from"));
      router.setTo(json.getString("to"));

      // The from value is checked only after all fields are set, and a failing check throws before
      // save, so nothing is written.
      if (router.isValidFrom() == false) {
         throw ErrorType.INVALID_PARAMETER.newException();
      }

      router.save();

      // The registry reset and cluster broadcast follow the write, so cached routes are rebuilt
      // from the changed data.
      RouterRegistry.INSTANCE.reset();
      ClusterBroadcaster.INSTANCE.broadcast(EventType.ROUTER_REFRESH);

      return router.toJson(JsonMode.SIMPLE);
   }

   @AccessControl2(roles = Role.ADMIN, method = HttpMethod.POST)
   @Transactional
   public void remove(Router router) {
      router.delete();

      RouterRegistry.INSTANCE.reset();
      ClusterBroadcaster.INSTANCE.broadcast(EventType.ROUTER_REFRESH);
   }
}
