/* wp: the browser front end is not part of this code base; this bundle is left empty. */
