/*
 * Declares a final helper class that has no members.
 */
package com.zensario.branch.domain;

public final class BranchHelper {

}
