/* html: the browser front end of the exported pages is not part of this code base; this script is left empty. */
