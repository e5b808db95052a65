package com.zensario.base.domain;

import com.zensario.base.tool.security.Algorithm;
import com.zensario.base.tool.security.Hasher;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.Model;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class Password extends Model implements Serializable {

   public static void deleteForUser(User user) {
      Condition condition = new Condition();
      condition.addEqual("R_USER_ID", user.getId());
      ModelQueries.delete(Password.class, condition);
   }

   private static final long serialVersionUID = -9028097950675583603L;
   private String password;

   public String getPassword() {
      return password;
   }

   /**
    * The user must already be saved. A blank salt is generated and saved first, so the stored hash
    * always matches the user's salt. This only sets the field; persisting the Password is left to
    * the caller.
    */
   public final void updatePassword(User user, String rawPassword) {
      if (user == null) {
         throw new NullPointerException("user_cannot_be_null");
      }
      if (!user.isPersistent()) {
         throw new IllegalArgumentException("unsaved_user_not_allowed");
      }
      String salt = user.getSalt();
      if (StringUtils.isBlank(salt)) {
         salt = user.generateSalt();
         user.save();
      }

      // SHA-256 over the raw password followed by the salt, the same order that matches()
      // rebuilds.
      String hashPwd = Hasher.hash(rawPassword + salt, Algorithm.SHA_256);
      final Password thisPwd = this;
      setPassword(hashPwd);
   }

   final void setPassword(String password) {
      this.password = password;
   }

   /**
    * The user must be saved; the stored hash is checked against this user's salt.
    */
   public final boolean checkPassword(User user, String rawPassword) {
      if (!user.isPersistent()) {
         throw new IllegalArgumentException("unsaved_user_not_allowed");
      }
      return matches(user.getSalt(), rawPassword);
   }

   public final boolean checkAccountPassword(Account account, String rawPassword) {
      if (!account.isPersistent()) {
         throw new IllegalArgumentException("unsaved_account_not_allowed");
      }
      return matches(account.getSalt(), rawPassword);
   }

   /**
    * A blank stored hash or blank input never matches. The salt is appended only when it is not
    * blank.
    */
   private boolean matches(String salt, String rawPassword) {
      if (StringUtils.isBlank(this.password) || StringUtils.isBlank(rawPassword)) {
         return false;
      }

      String pwd = rawPassword;
      if (StringUtils.isNotBlank(salt)) {
         pwd += salt;
      }
      Algorithm algorithm = Algorithm.SHA_256;
      // a 40-character hash is a legacy SHA-1 digest
      if (this.password.length() == 40) {
         algorithm = Algorithm.SHA_1;
      }
      return this.password.equals(Hasher.hash(pwd, algorithm));
   }
}
