/*
 * Stores one password digest as a model row and checks raw passwords against it. updatePassword
 * needs a saved user, gives that user a salt if none exists, and stores a PBKDF2 digest tagged
 * with its iteration count. checkPassword and checkAccountPassword pass the owner's salt to
 * matches. matches recomputes tagged digests with their recorded count and compares other digests
 * as salted SHA-256 or SHA-1 hashes.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.security.Algorithm;
import com.zensario.base.tool.security.Hasher;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.Model;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.lang3.StringUtils;

public class Password extends Model implements Serializable {

   /**
    * Deletes the rows whose R_USER_ID equals the user's id.
    */
   public static void deleteForUser(User user) {
      Condition condition = new Condition();
      condition.addEqual("R_USER_ID", user.getId());
      ModelQueries.delete(Password.class, condition);
   }

   private static final long serialVersionUID = -9028097950675583603L;
   /** Marks a key-stretched digest: "pbkdf2_sha256$&lt;iterations&gt;$&lt;hex&gt;". */
   private static final String STRETCHED = "pbkdf2_sha256$";
   /**
    * Used only for new digests; stored digests keep the count written into them, so changing this
    * still lets old ones verify.
    */
   static final int ITERATIONS = 600000;
   private String password;

   public String getPassword() {
      return password;
   }

   public final void updatePassword(User user, String rawPassword) {
      if (user == null) {
         throw new NullPointerException("user_cannot_be_null");
      }
      if (!user.isPersistent()) {
         throw new IllegalArgumentException("unsaved_user_not_allowed");
      }
      String salt = user.getSalt();
      // The new salt is saved before hashing, so later checks read the same salt through getSalt.
      if (StringUtils.isBlank(salt)) {
         salt = user.generateSalt();
         user.save();
      }

      String hashPwd = stretch(rawPassword, salt, ITERATIONS);
      final Password thisPwd = this;
      setPassword(hashPwd);
   }

   final void setPassword(String password) {
      this.password = password;
   }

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

   private boolean matches(String salt, String rawPassword) {
      // A blank stored digest or blank input never matches.
      if (StringUtils.isBlank(this.password) || StringUtils.isBlank(rawPassword)) {
         return false;
      }

      // Stretched digests are checked with their own iteration count; older plain digests below
      // still verify as they were written.
      if (this.password.startsWith(STRETCHED)) {
         // For "pbkdf2_sha256$600000$…" this reads "600000"; a non-numeric count throws
         // NumberFormatException.
         int iterations = Integer.parseInt(StringUtils.substringBetween(this.password, STRETCHED, "$"));
         // A null salt becomes "", because stretch calls getBytes on it.
         return this.password.equals(stretch(rawPassword, StringUtils.defaultString(salt), iterations));
      }

      String pwd = rawPassword;
      if (StringUtils.isNotBlank(salt)) {
         // Legacy digests hashed the password with the salt appended, e.g. "pw" and "s1" give
         // "pws1".
         pwd += salt;
      }
      Algorithm algorithm = Algorithm.SHA_256;
      // a 40-character hash is a legacy SHA-1 digest
      if (this.password.length() == 40) {
         algorithm = Algorithm.SHA_1;
      }
      return this.password.equals(Hasher.hash(pwd, algorithm));
   }

   /** The salted, key-stretched digest (PBKDF2 with HMAC-SHA-256) of a raw password. */
   static String stretch(String rawPassword, String salt, int iterations) {
      try {
         // A 256-bit key is 32 bytes, which become 64 hex characters after the prefix.
         PBEKeySpec spec = new PBEKeySpec(rawPassword.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), iterations, 256);
         byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
         return STRETCHED + iterations + "$" + HexFormat.of().formatHex(key);
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }
}
