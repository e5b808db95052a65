/*
 * Reduces one utility class name to a generic pattern by replacing its variable part with a
 * placeholder such as <number>, <percentage>, <fraction>, <color>, <angle>, [<value>] or
 * (<custom-property>), and tags the result with a VariableType. The constructor fills a group of
 * prefix sets once, and parseVariable only reads them, so an instance keeps no per-call state.
 * parseVariable first cuts the name into a prefix and a value. It cuts at the last square bracket,
 * the last parenthesis, a known color name or the last dash. It then tests that prefix against the
 * sets in a fixed order and returns the first ClassMatch that fits, or null when none does.
 */
package com.zensario.css.tailwindcss;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Each set holds exact prefixes, not patterns. A prefix cut from a class name must equal an entry
 * character for character, so a longer form such as col-span- needs its own entry and is not
 * covered by col-.
 */
final class ClassnameFinder {
	/**
	 * Prefixes whose value may be a plain number as judged by NumberUtils.isCreatable. Entries
	 * that start with a dash match names that start with a dash, so -mt-2 yields the prefix -mt-
	 * while mt-2 yields mt-.
	 */
	private final Set<String> numberPrefixes = new HashSet<>();
	/**
	 * Prefixes accepted when the value after the split ends with %. For example, from-10% gives
	 * the prefix from- and the pattern from-<percentage>.
	 */
	private final Set<String> percentagePrefixes = new HashSet<>();
	/**
	 * Prefixes accepted when the value contains a slash. For example, w-1/2 gives the prefix w-
	 * and the pattern w-<fraction>. A value such as 1/2 is not a number to isCreatable, so it gets
	 * past the number check and reaches this one.
	 */
	private final Set<String> fractionPrefixes = new HashSet<>();
	/**
	 * Prefixes that accept an arbitrary square-bracket value; together with
	 * customPropertyPrefixes, they also accept a parenthesised one. In both bracket branches the
	 * prefix is the text before the opening bracket, without the bracket itself.
	 */
	private final Set<String> valuePrefixes = new HashSet<>();
	/**
	 * Prefixes accepted for a parenthesised value with no recognised type hint. A prefix in either
	 * this set or valuePrefixes passes, so an entry absent here, such as divide-x-, still matches
	 * through valuePrefixes.
	 */
	private final Set<String> customPropertyPrefixes = new HashSet<>();
	/**
	 * Prefixes that allow a typed parenthesised value, where the text inside starts with length:,
	 * color:, image: or family-name:. A typed value on a prefix outside this set is still tried
	 * against the plain custom-property sets afterwards.
	 */
	private final Set<String> functionalPrefixes = new HashSet<>();
	/**
	 * Prefixes whose square-bracket value is reported as a color. This set is tested before
	 * valuePrefixes, so stroke-, which is in both, yields stroke-[<color>] rather than
	 * stroke-[<value>].
	 */
	private final Set<String> colorPrefixes = new HashSet<>();
	/**
	 * Prefixes that take a named color after a dash, such as from-red-500, whose match keeps the
	 * value red-500 beside the pattern. The number and percentage checks run first, so
	 * mask-b-from-10 and from-10% never reach this set.
	 */
	private final Set<String> colorStopPrefixes = new HashSet<>();
	/**
	 * Prefixes reported as <angle>. They are absent from numberPrefixes, so bg-linear-45 passes
	 * through the number branch without a match and ends as bg-linear-<angle>.
	 */
	private final Set<String> anglePrefixes = new HashSet<>();
	private final Set<String> radialPrefixes = new HashSet<>();

	/**
	 * Color names searched for inside a class name that has no bracket or parenthesis. The leading
	 * dash ties a name to a prefix boundary, and a trailing dash requires a shade to follow. For
	 * example, -red- matches from-red-500 but not from-red, which instead splits at its last dash.
	 */
	private final Set<String> colorNames = new HashSet<>();

	/**
	 * Fills every set once; parseVariable only reads them afterwards. A prefix can sit in several
	 * sets, such as w- in the number, fraction, value and custom-property sets, and each set is
	 * consulted by a different branch of parseVariable.
	 */
	ClassnameFinder() {
		numberPrefixes.add("-bottom-");
		numberPrefixes.add("-col-");
		numberPrefixes.add("-col-end-");
		numberPrefixes.add("-col-start-");
		numberPrefixes.add("-end-");
		numberPrefixes.add("-indent-");
		numberPrefixes.add("-inset-");
		numberPrefixes.add("-inset-x-");
		numberPrefixes.add("-inset-y-");
		numberPrefixes.add("-left-");
		numberPrefixes.add("-m-");
		numberPrefixes.add("-mask-conic-");
		numberPrefixes.add("-mask-linear-");
		numberPrefixes.add("-mb-");
		numberPrefixes.add("-me-");
		numberPrefixes.add("-ml-");
		numberPrefixes.add("-mr-");
		numberPrefixes.add("-ms-");
		numberPrefixes.add("-mt-");
		numberPrefixes.add("-mx-");
		numberPrefixes.add("-my-");
		numberPrefixes.add("-order-");
		numberPrefixes.add("-outline-offset-");
		numberPrefixes.add("-right-");
		numberPrefixes.add("-rotate-");
		numberPrefixes.add("-rotate-x-");
		numberPrefixes.add("-rotate-y-");
		numberPrefixes.add("-rotate-z-");
		numberPrefixes.add("-row-");
		numberPrefixes.add("-row-end-");
		numberPrefixes.add("-row-start-");
		numberPrefixes.add("-scale-");
		numberPrefixes.add("-scale-x-");
		numberPrefixes.add("-scale-y-");
		numberPrefixes.add("-scale-z-");
		numberPrefixes.add("-scroll-m-");
		numberPrefixes.add("-scroll-mb-");
		numberPrefixes.add("-scroll-me-");
		numberPrefixes.add("-scroll-ml-");
		numberPrefixes.add("-scroll-mr-");
		numberPrefixes.add("-scroll-ms-");
		numberPrefixes.add("-scroll-mt-");
		numberPrefixes.add("-scroll-mx-");
		numberPrefixes.add("-scroll-my-");
		numberPrefixes.add("-scroll-p-");
		numberPrefixes.add("-scroll-pb-");
		numberPrefixes.add("-scroll-pe-");
		numberPrefixes.add("-scroll-pl-");
		numberPrefixes.add("-scroll-pr-");
		numberPrefixes.add("-scroll-ps-");
		numberPrefixes.add("-scroll-pt-");
		numberPrefixes.add("-scroll-px-");
		numberPrefixes.add("-scroll-py-");
		numberPrefixes.add("-skew-");
		numberPrefixes.add("-skew-x-");
		numberPrefixes.add("-skew-y-");
		numberPrefixes.add("-space-x-");
		numberPrefixes.add("-space-y-");
		numberPrefixes.add("-start-");
		numberPrefixes.add("-top-");
		numberPrefixes.add("-translate-");
		numberPrefixes.add("-translate-x-");
		numberPrefixes.add("-translate-y-");
		numberPrefixes.add("-translate-z-");
		numberPrefixes.add("-underline-offset-");
		numberPrefixes.add("basis-");
		// border- is in the number, value, custom-property and functional sets. So border-2,
		// border-[3px], border-(--w) and border-(length:--w) give border-<number>,
		// border-[<value>], border-(<custom-property>) and border-(length:<custom-property>).
		numberPrefixes.add("border-");
		numberPrefixes.add("border-b-");
		numberPrefixes.add("border-e-");
		numberPrefixes.add("border-l-");
		numberPrefixes.add("border-r-");
		numberPrefixes.add("border-s-");
		numberPrefixes.add("border-spacing-");
		numberPrefixes.add("border-spacing-x-");
		numberPrefixes.add("border-spacing-y-");
		numberPrefixes.add("border-t-");
		numberPrefixes.add("border-x-");
		numberPrefixes.add("border-y-");
		numberPrefixes.add("bottom-");
		numberPrefixes.add("col-");
		numberPrefixes.add("col-end-");
		numberPrefixes.add("col-span-");
		numberPrefixes.add("col-start-");
		numberPrefixes.add("columns-");
		numberPrefixes.add("decoration-");
		numberPrefixes.add("delay-");
		numberPrefixes.add("divide-x-");
		numberPrefixes.add("divide-y-");
		numberPrefixes.add("duration-");
		numberPrefixes.add("end-");
		numberPrefixes.add("flex-");
		numberPrefixes.add("gap-");
		numberPrefixes.add("gap-x-");
		numberPrefixes.add("gap-y-");
		numberPrefixes.add("grid-cols-");
		numberPrefixes.add("grid-rows-");
		numberPrefixes.add("grow-");
		numberPrefixes.add("h-");
		numberPrefixes.add("indent-");
		numberPrefixes.add("inset-");
		numberPrefixes.add("inset-ring-");
		numberPrefixes.add("inset-x-");
		numberPrefixes.add("inset-y-");
		numberPrefixes.add("leading-");
		numberPrefixes.add("left-");
		numberPrefixes.add("line-clamp-");
		numberPrefixes.add("m-");
		numberPrefixes.add("mask-b-from-");
		numberPrefixes.add("mask-b-to-");
		numberPrefixes.add("mask-conic-");
		numberPrefixes.add("mask-conic-from-");
		numberPrefixes.add("mask-conic-to-");
		numberPrefixes.add("mask-l-from-");
		numberPrefixes.add("mask-l-to-");
		numberPrefixes.add("mask-linear-");
		numberPrefixes.add("mask-linear-from-");
		numberPrefixes.add("mask-linear-to-");
		numberPrefixes.add("mask-r-from-");
		numberPrefixes.add("mask-r-to-");
		numberPrefixes.add("mask-radial-from-");
		numberPrefixes.add("mask-radial-to-");
		numberPrefixes.add("mask-t-from-");
		numberPrefixes.add("mask-t-to-");
		numberPrefixes.add("mask-x-from-");
		numberPrefixes.add("mask-x-to-");
		numberPrefixes.add("mask-y-from-");
		numberPrefixes.add("mask-y-to-");
		numberPrefixes.add("max-h-");
		numberPrefixes.add("max-w-");
		numberPrefixes.add("mb-");
		numberPrefixes.add("me-");
		numberPrefixes.add("min-h-");
		numberPrefixes.add("min-w-");
		numberPrefixes.add("ml-");
		numberPrefixes.add("mr-");
		numberPrefixes.add("ms-");
		numberPrefixes.add("mt-");
		numberPrefixes.add("mx-");
		numberPrefixes.add("my-");
		numberPrefixes.add("opacity-");
		numberPrefixes.add("order-");
		numberPrefixes.add("outline-");
		numberPrefixes.add("outline-offset-");
		numberPrefixes.add("p-");
		numberPrefixes.add("pb-");
		numberPrefixes.add("pe-");
		numberPrefixes.add("pl-");
		numberPrefixes.add("pr-");
		numberPrefixes.add("ps-");
		numberPrefixes.add("pt-");
		numberPrefixes.add("px-");
		numberPrefixes.add("py-");
		numberPrefixes.add("right-");
		numberPrefixes.add("ring-");
		numberPrefixes.add("rotate-");
		numberPrefixes.add("rotate-x-");
		numberPrefixes.add("rotate-y-");
		numberPrefixes.add("rotate-z-");
		numberPrefixes.add("row-");
		numberPrefixes.add("row-end-");
		numberPrefixes.add("row-span-");
		numberPrefixes.add("row-start-");
		numberPrefixes.add("scale-");
		numberPrefixes.add("scale-x-");
		numberPrefixes.add("scale-y-");
		numberPrefixes.add("scale-z-");
		numberPrefixes.add("scroll-m-");
		numberPrefixes.add("scroll-mb-");
		numberPrefixes.add("scroll-me-");
		numberPrefixes.add("scroll-ml-");
		numberPrefixes.add("scroll-mr-");
		numberPrefixes.add("scroll-ms-");
		numberPrefixes.add("scroll-mt-");
		numberPrefixes.add("scroll-mx-");
		numberPrefixes.add("scroll-my-");
		numberPrefixes.add("scroll-p-");
		numberPrefixes.add("scroll-pb-");
		numberPrefixes.add("scroll-pe-");
		numberPrefixes.add("scroll-pl-");
		numberPrefixes.add("scroll-pr-");
		numberPrefixes.add("scroll-ps-");
		numberPrefixes.add("scroll-pt-");
		numberPrefixes.add("scroll-px-");
		numberPrefixes.add("scroll-py-");
		numberPrefixes.add("shrink-");
		numberPrefixes.add("size-");
		numberPrefixes.add("skew-");
		numberPrefixes.add("skew-x-");
		numberPrefixes.add("skew-y-");
		numberPrefixes.add("space-x-");
		numberPrefixes.add("space-y-");
		numberPrefixes.add("start-");
		numberPrefixes.add("stroke-");
		numberPrefixes.add("text-<size>/");
		numberPrefixes.add("top-");
		numberPrefixes.add("translate-");
		numberPrefixes.add("translate-x-");
		numberPrefixes.add("translate-y-");
		numberPrefixes.add("translate-z-");
		numberPrefixes.add("underline-offset-");
		numberPrefixes.add("w-");
		numberPrefixes.add("z-");

		// A value such as 50% is rejected by isCreatable, so the number check does not claim it
		// and this set is tested next.
		percentagePrefixes.add("font-stretch-");
		percentagePrefixes.add("from-");
		percentagePrefixes.add("mask-b-from-");
		percentagePrefixes.add("mask-b-to-");
		percentagePrefixes.add("mask-conic-from-");
		percentagePrefixes.add("mask-conic-to-");
		percentagePrefixes.add("mask-l-from-");
		percentagePrefixes.add("mask-l-to-");
		percentagePrefixes.add("mask-linear-from-");
		percentagePrefixes.add("mask-linear-to-");
		percentagePrefixes.add("mask-r-from-");
		percentagePrefixes.add("mask-r-to-");
		percentagePrefixes.add("mask-radial-from-");
		percentagePrefixes.add("mask-radial-to-");
		percentagePrefixes.add("mask-t-from-");
		percentagePrefixes.add("mask-t-to-");
		percentagePrefixes.add("mask-x-from-");
		percentagePrefixes.add("mask-x-to-");
		percentagePrefixes.add("mask-y-from-");
		percentagePrefixes.add("mask-y-to-");
		percentagePrefixes.add("to-");
		percentagePrefixes.add("via-");

		// Dash-led entries let names such as -translate-x-1/2 match, because the last-dash split
		// leaves the prefix -translate-x- with its leading dash intact.
		fractionPrefixes.add("-bottom-");
		fractionPrefixes.add("-end-");
		fractionPrefixes.add("-inset-");
		fractionPrefixes.add("-inset-x-");
		fractionPrefixes.add("-inset-y-");
		fractionPrefixes.add("-left-");
		fractionPrefixes.add("-right-");
		fractionPrefixes.add("-start-");
		fractionPrefixes.add("-top-");
		fractionPrefixes.add("-translate-");
		fractionPrefixes.add("-translate-x-");
		fractionPrefixes.add("-translate-y-");
		fractionPrefixes.add("aspect-");
		fractionPrefixes.add("basis-");
		fractionPrefixes.add("bottom-");
		fractionPrefixes.add("end-");
		fractionPrefixes.add("flex-");
		fractionPrefixes.add("h-");
		fractionPrefixes.add("inset-");
		fractionPrefixes.add("inset-x-");
		fractionPrefixes.add("inset-y-");
		fractionPrefixes.add("left-");
		fractionPrefixes.add("max-h-");
		fractionPrefixes.add("max-w-");
		fractionPrefixes.add("min-h-");
		fractionPrefixes.add("min-w-");
		fractionPrefixes.add("right-");
		fractionPrefixes.add("size-");
		fractionPrefixes.add("start-");
		fractionPrefixes.add("top-");
		fractionPrefixes.add("translate-");
		fractionPrefixes.add("translate-x-");
		fractionPrefixes.add("translate-y-");
		fractionPrefixes.add("w-");

		// These are compared with the text before the opening bracket. For example, aspect-[4/3]
		// gives the prefix aspect- and returns aspect-[<value>] before the fraction check is ever
		// reached.
		valuePrefixes.add("accent-");
		valuePrefixes.add("align-");
		valuePrefixes.add("animate-");
		valuePrefixes.add("aspect-");
		valuePrefixes.add("auto-cols-");
		valuePrefixes.add("auto-rows-");
		valuePrefixes.add("backdrop-filter-");
		valuePrefixes.add("basis-");
		valuePrefixes.add("bg-");
		valuePrefixes.add("bg-conic-");
		valuePrefixes.add("bg-linear-");
		valuePrefixes.add("bg-position-");
		valuePrefixes.add("bg-radial-");
		valuePrefixes.add("bg-size-");
		valuePrefixes.add("border-");
		valuePrefixes.add("border-b-");
		valuePrefixes.add("border-e-");
		valuePrefixes.add("border-l-");
		valuePrefixes.add("border-r-");
		valuePrefixes.add("border-s-");
		valuePrefixes.add("border-spacing-");
		valuePrefixes.add("border-spacing-x-");
		valuePrefixes.add("border-spacing-y-");
		valuePrefixes.add("border-t-");
		valuePrefixes.add("border-x-");
		valuePrefixes.add("border-y-");
		valuePrefixes.add("bottom-");
		valuePrefixes.add("caret-");
		valuePrefixes.add("col-");
		valuePrefixes.add("col-end-");
		valuePrefixes.add("col-span-");
		valuePrefixes.add("col-start-");
		valuePrefixes.add("columns-");
		valuePrefixes.add("content-");
		valuePrefixes.add("cursor-");
		valuePrefixes.add("decoration-");
		valuePrefixes.add("delay-");
		valuePrefixes.add("divide-");
		valuePrefixes.add("divide-x-");
		valuePrefixes.add("divide-y-");
		valuePrefixes.add("duration-");
		valuePrefixes.add("ease-");
		valuePrefixes.add("end-");
		valuePrefixes.add("filter-");
		valuePrefixes.add("flex-");
		valuePrefixes.add("font-");
		valuePrefixes.add("font-stretch-");
		valuePrefixes.add("from-");
		valuePrefixes.add("gap-");
		valuePrefixes.add("gap-x-");
		valuePrefixes.add("gap-y-");
		valuePrefixes.add("grid-cols-");
		valuePrefixes.add("grid-rows-");
		valuePrefixes.add("grow-");
		valuePrefixes.add("h-");
		valuePrefixes.add("indent-");
		valuePrefixes.add("inset-");
		valuePrefixes.add("inset-ring-");
		valuePrefixes.add("inset-shadow-");
		valuePrefixes.add("inset-x-");
		valuePrefixes.add("inset-y-");
		valuePrefixes.add("leading-");
		valuePrefixes.add("left-");
		valuePrefixes.add("line-clamp-");
		valuePrefixes.add("list-");
		valuePrefixes.add("list-image-");
		valuePrefixes.add("m-");
		valuePrefixes.add("mask-");
		valuePrefixes.add("mask-b-from-");
		valuePrefixes.add("mask-b-to-");
		valuePrefixes.add("mask-conic-from-");
		valuePrefixes.add("mask-conic-to-");
		valuePrefixes.add("mask-l-from-");
		valuePrefixes.add("mask-l-to-");
		valuePrefixes.add("mask-linear-from-");
		valuePrefixes.add("mask-linear-to-");
		valuePrefixes.add("mask-position-");
		valuePrefixes.add("mask-r-from-");
		valuePrefixes.add("mask-r-to-");
		valuePrefixes.add("mask-radial-");
		valuePrefixes.add("mask-radial-from-");
		valuePrefixes.add("mask-radial-to-");
		valuePrefixes.add("mask-size-");
		valuePrefixes.add("mask-t-from-");
		valuePrefixes.add("mask-t-to-");
		valuePrefixes.add("mask-x-from-");
		valuePrefixes.add("mask-x-to-");
		valuePrefixes.add("mask-y-from-");
		valuePrefixes.add("mask-y-to-");
		valuePrefixes.add("max-h-");
		valuePrefixes.add("max-w-");
		valuePrefixes.add("mb-");
		valuePrefixes.add("me-");
		valuePrefixes.add("min-h-");
		valuePrefixes.add("min-w-");
		valuePrefixes.add("ml-");
		valuePrefixes.add("mr-");
		valuePrefixes.add("ms-");
		valuePrefixes.add("mt-");
		valuePrefixes.add("mx-");
		valuePrefixes.add("my-");
		valuePrefixes.add("object-");
		valuePrefixes.add("opacity-");
		valuePrefixes.add("order-");
		valuePrefixes.add("origin-");
		valuePrefixes.add("outline-");
		valuePrefixes.add("outline-offset-");
		valuePrefixes.add("p-");
		valuePrefixes.add("pb-");
		valuePrefixes.add("pe-");
		valuePrefixes.add("perspective-");
		valuePrefixes.add("perspective-origin-");
		valuePrefixes.add("pl-");
		valuePrefixes.add("pr-");
		valuePrefixes.add("ps-");
		valuePrefixes.add("pt-");
		valuePrefixes.add("px-");
		valuePrefixes.add("py-");
		valuePrefixes.add("right-");
		valuePrefixes.add("ring-");
		valuePrefixes.add("rotate-");
		valuePrefixes.add("rotate-x-");
		valuePrefixes.add("rotate-y-");
		valuePrefixes.add("rotate-z-");
		valuePrefixes.add("rounded-");
		valuePrefixes.add("rounded-b-");
		valuePrefixes.add("rounded-bl-");
		valuePrefixes.add("rounded-br-");
		valuePrefixes.add("rounded-e-");
		valuePrefixes.add("rounded-ee-");
		valuePrefixes.add("rounded-es-");
		valuePrefixes.add("rounded-l-");
		valuePrefixes.add("rounded-r-");
		valuePrefixes.add("rounded-s-");
		valuePrefixes.add("rounded-se-");
		valuePrefixes.add("rounded-ss-");
		valuePrefixes.add("rounded-t-");
		valuePrefixes.add("rounded-tl-");
		valuePrefixes.add("rounded-tr-");
		valuePrefixes.add("row-");
		valuePrefixes.add("row-end-");
		valuePrefixes.add("row-span-");
		valuePrefixes.add("row-start-");
		valuePrefixes.add("scale-");
		valuePrefixes.add("scale-x-");
		valuePrefixes.add("scale-y-");
		valuePrefixes.add("scale-z-");
		valuePrefixes.add("scroll-m-");
		valuePrefixes.add("scroll-mb-");
		valuePrefixes.add("scroll-me-");
		valuePrefixes.add("scroll-ml-");
		valuePrefixes.add("scroll-mr-");
		valuePrefixes.add("scroll-ms-");
		valuePrefixes.add("scroll-mt-");
		valuePrefixes.add("scroll-mx-");
		valuePrefixes.add("scroll-my-");
		valuePrefixes.add("scroll-p-");
		valuePrefixes.add("scroll-pb-");
		valuePrefixes.add("scroll-pe-");
		valuePrefixes.add("scroll-pl-");
		valuePrefixes.add("scroll-pr-");
		valuePrefixes.add("scroll-ps-");
		valuePrefixes.add("scroll-pt-");
		valuePrefixes.add("scroll-px-");
		valuePrefixes.add("scroll-py-");
		valuePrefixes.add("shadow-");
		valuePrefixes.add("shrink-");
		valuePrefixes.add("size-");
		valuePrefixes.add("skew-");
		valuePrefixes.add("skew-x-");
		valuePrefixes.add("skew-y-");
		valuePrefixes.add("space-x-");
		valuePrefixes.add("space-y-");
		valuePrefixes.add("start-");
		valuePrefixes.add("stroke-");
		valuePrefixes.add("text-");
		valuePrefixes.add("text-<size>/");
		valuePrefixes.add("text-shadow-");
		valuePrefixes.add("to-");
		valuePrefixes.add("top-");
		valuePrefixes.add("tracking-");
		valuePrefixes.add("transform-");
		valuePrefixes.add("transition-");
		valuePrefixes.add("translate-");
		valuePrefixes.add("translate-x-");
		valuePrefixes.add("translate-y-");
		valuePrefixes.add("translate-z-");
		valuePrefixes.add("underline-offset-");
		valuePrefixes.add("via-");
		valuePrefixes.add("w-");
		valuePrefixes.add("will-change-");
		valuePrefixes.add("z-");

		customPropertyPrefixes.add("accent-");
		customPropertyPrefixes.add("align-");
		customPropertyPrefixes.add("animate-");
		customPropertyPrefixes.add("aspect-");
		customPropertyPrefixes.add("auto-cols-");
		customPropertyPrefixes.add("auto-rows-");
		customPropertyPrefixes.add("backdrop-filter-");
		customPropertyPrefixes.add("basis-");
		customPropertyPrefixes.add("bg-");
		customPropertyPrefixes.add("bg-conic-");
		customPropertyPrefixes.add("bg-linear-");
		customPropertyPrefixes.add("bg-position-");
		customPropertyPrefixes.add("bg-radial-");
		customPropertyPrefixes.add("bg-size-");
		customPropertyPrefixes.add("border-");
		customPropertyPrefixes.add("border-b-");
		customPropertyPrefixes.add("border-e-");
		customPropertyPrefixes.add("border-l-");
		customPropertyPrefixes.add("border-r-");
		customPropertyPrefixes.add("border-s-");
		customPropertyPrefixes.add("border-spacing-");
		customPropertyPrefixes.add("border-spacing-x-");
		customPropertyPrefixes.add("border-spacing-y-");
		customPropertyPrefixes.add("border-t-");
		customPropertyPrefixes.add("border-x-");
		customPropertyPrefixes.add("border-y-");
		customPropertyPrefixes.add("bottom-");
		customPropertyPrefixes.add("caret-");
		customPropertyPrefixes.add("col-");
		customPropertyPrefixes.add("col-end-");
		customPropertyPrefixes.add("col-span-");
		customPropertyPrefixes.add("col-start-");
		customPropertyPrefixes.add("columns-");
		customPropertyPrefixes.add("content-");
		customPropertyPrefixes.add("cursor-");
		customPropertyPrefixes.add("decoration-");
		customPropertyPrefixes.add("delay-");
		customPropertyPrefixes.add("divide-");
		customPropertyPrefixes.add("duration-");
		customPropertyPrefixes.add("ease-");
		customPropertyPrefixes.add("end-");
		// fill- is listed here and in colorPrefixes but not in valuePrefixes. So fill-(--c) gives
		// fill-(<custom-property>), while fill-[...] gives fill-[<color>].
		customPropertyPrefixes.add("fill-");
		customPropertyPrefixes.add("filter-");
		customPropertyPrefixes.add("flex-");
		customPropertyPrefixes.add("font-");
		customPropertyPrefixes.add("font-stretch-");
		customPropertyPrefixes.add("from-");
		customPropertyPrefixes.add("gap-");
		customPropertyPrefixes.add("gap-x-");
		customPropertyPrefixes.add("gap-y-");
		customPropertyPrefixes.add("grid-cols-");
		customPropertyPrefixes.add("grid-rows-");
		customPropertyPrefixes.add("grow-");
		customPropertyPrefixes.add("h-");
		customPropertyPrefixes.add("indent-");
		customPropertyPrefixes.add("inset-");
		customPropertyPrefixes.add("inset-ring-");
		customPropertyPrefixes.add("inset-shadow-");
		customPropertyPrefixes.add("inset-x-");
		customPropertyPrefixes.add("inset-y-");
		customPropertyPrefixes.add("leading-");
		customPropertyPrefixes.add("left-");
		customPropertyPrefixes.add("line-clamp-");
		customPropertyPrefixes.add("list-");
		customPropertyPrefixes.add("list-image-");
		customPropertyPrefixes.add("m-");
		customPropertyPrefixes.add("mask-");
		customPropertyPrefixes.add("mask-b-from-");
		customPropertyPrefixes.add("mask-b-to-");
		customPropertyPrefixes.add("mask-conic-from-");
		customPropertyPrefixes.add("mask-conic-to-");
		customPropertyPrefixes.add("mask-l-from-");
		customPropertyPrefixes.add("mask-l-to-");
		customPropertyPrefixes.add("mask-linear-from-");
		customPropertyPrefixes.add("mask-linear-to-");
		customPropertyPrefixes.add("mask-position-");
		customPropertyPrefixes.add("mask-r-from-");
		customPropertyPrefixes.add("mask-r-to-");
		customPropertyPrefixes.add("mask-radial-from-");
		customPropertyPrefixes.add("mask-radial-to-");
		customPropertyPrefixes.add("mask-size-");
		customPropertyPrefixes.add("mask-t-from-");
		customPropertyPrefixes.add("mask-t-to-");
		customPropertyPrefixes.add("mask-x-from-");
		customPropertyPrefixes.add("mask-x-to-");
		customPropertyPrefixes.add("mask-y-from-");
		customPropertyPrefixes.add("mask-y-to-");
		customPropertyPrefixes.add("max-h-");
		customPropertyPrefixes.add("max-w-");
		customPropertyPrefixes.add("mb-");
		customPropertyPrefixes.add("me-");
		customPropertyPrefixes.add("min-h-");
		customPropertyPrefixes.add("min-w-");
		customPropertyPrefixes.add("ml-");
		customPropertyPrefixes.add("mr-");
		customPropertyPrefixes.add("ms-");
		customPropertyPrefixes.add("mt-");
		customPropertyPrefixes.add("mx-");
		customPropertyPrefixes.add("my-");
		customPropertyPrefixes.add("object-");
		customPropertyPrefixes.add("opacity-");
		customPropertyPrefixes.add("order-");
		customPropertyPrefixes.add("origin-");
		customPropertyPrefixes.add("outline-");
		customPropertyPrefixes.add("outline-offset-");
		customPropertyPrefixes.add("p-");
		customPropertyPrefixes.add("pb-");
		customPropertyPrefixes.add("pe-");
		customPropertyPrefixes.add("perspective-");
		customPropertyPrefixes.add("perspective-origin-");
		customPropertyPrefixes.add("pl-");
		customPropertyPrefixes.add("pr-");
		customPropertyPrefixes.add("ps-");
		customPropertyPrefixes.add("pt-");
		customPropertyPrefixes.add("px-");
		customPropertyPrefixes.add("py-");
		customPropertyPrefixes.add("right-");
		customPropertyPrefixes.add("ring-");
		customPropertyPrefixes.add("rotate-");
		customPropertyPrefixes.add("rotate-x-");
		customPropertyPrefixes.add("rotate-y-");
		customPropertyPrefixes.add("rotate-z-");
		customPropertyPrefixes.add("rounded-");
		customPropertyPrefixes.add("rounded-b-");
		customPropertyPrefixes.add("rounded-bl-");
		customPropertyPrefixes.add("rounded-br-");
		customPropertyPrefixes.add("rounded-e-");
		customPropertyPrefixes.add("rounded-ee-");
		customPropertyPrefixes.add("rounded-es-");
		customPropertyPrefixes.add("rounded-l-");
		customPropertyPrefixes.add("rounded-r-");
		customPropertyPrefixes.add("rounded-s-");
		customPropertyPrefixes.add("rounded-se-");
		customPropertyPrefixes.add("rounded-ss-");
		customPropertyPrefixes.add("rounded-t-");
		customPropertyPrefixes.add("rounded-tl-");
		customPropertyPrefixes.add("rounded-tr-");
		customPropertyPrefixes.add("row-");
		customPropertyPrefixes.add("row-end-");
		customPropertyPrefixes.add("row-span-");
		customPropertyPrefixes.add("row-start-");
		customPropertyPrefixes.add("scale-");
		customPropertyPrefixes.add("scale-x-");
		customPropertyPrefixes.add("scale-y-");
		customPropertyPrefixes.add("scale-z-");
		customPropertyPrefixes.add("scroll-m-");
		customPropertyPrefixes.add("scroll-mb-");
		customPropertyPrefixes.add("scroll-me-");
		customPropertyPrefixes.add("scroll-ml-");
		customPropertyPrefixes.add("scroll-mr-");
		customPropertyPrefixes.add("scroll-ms-");
		customPropertyPrefixes.add("scroll-mt-");
		customPropertyPrefixes.add("scroll-mx-");
		customPropertyPrefixes.add("scroll-my-");
		customPropertyPrefixes.add("scroll-p-");
		customPropertyPrefixes.add("scroll-pb-");
		customPropertyPrefixes.add("scroll-pe-");
		customPropertyPrefixes.add("scroll-pl-");
		customPropertyPrefixes.add("scroll-pr-");
		customPropertyPrefixes.add("scroll-ps-");
		customPropertyPrefixes.add("scroll-pt-");
		customPropertyPrefixes.add("scroll-px-");
		customPropertyPrefixes.add("scroll-py-");
		customPropertyPrefixes.add("shadow-");
		customPropertyPrefixes.add("shrink-");
		customPropertyPrefixes.add("size-");
		customPropertyPrefixes.add("skew-");
		customPropertyPrefixes.add("skew-x-");
		customPropertyPrefixes.add("skew-y-");
		customPropertyPrefixes.add("space-x-");
		customPropertyPrefixes.add("space-y-");
		customPropertyPrefixes.add("start-");
		customPropertyPrefixes.add("stroke-");
		customPropertyPrefixes.add("text-");
		customPropertyPrefixes.add("text-<size>/");
		customPropertyPrefixes.add("text-shadow-");
		customPropertyPrefixes.add("to-");
		customPropertyPrefixes.add("top-");
		customPropertyPrefixes.add("tracking-");
		customPropertyPrefixes.add("transform-");
		customPropertyPrefixes.add("transition-");
		customPropertyPrefixes.add("translate-");
		customPropertyPrefixes.add("translate-x-");
		customPropertyPrefixes.add("translate-y-");
		customPropertyPrefixes.add("translate-z-");
		customPropertyPrefixes.add("underline-offset-");
		customPropertyPrefixes.add("via-");
		customPropertyPrefixes.add("w-");
		customPropertyPrefixes.add("will-change-");
		customPropertyPrefixes.add("z-");

		// Only these prefixes turn a hinted value into a typed pattern. For example,
		// text-(color:--c) gives text-(color:<custom-property>), while accent-(color:--c), whose
		// prefix is not listed here, gives accent-(<custom-property>).
		functionalPrefixes.add("border-");
		functionalPrefixes.add("border-b-");
		functionalPrefixes.add("border-e-");
		functionalPrefixes.add("border-l-");
		functionalPrefixes.add("border-r-");
		functionalPrefixes.add("border-s-");
		functionalPrefixes.add("border-t-");
		functionalPrefixes.add("border-x-");
		functionalPrefixes.add("border-y-");
		functionalPrefixes.add("decoration-");
		functionalPrefixes.add("divide-x-");
		functionalPrefixes.add("divide-y-");
		functionalPrefixes.add("outline-");
		functionalPrefixes.add("stroke-");
		functionalPrefixes.add("text-");
		functionalPrefixes.add("shadow-");
		functionalPrefixes.add("text-shadow-");
		functionalPrefixes.add("bg-");
		functionalPrefixes.add("font-");

		colorPrefixes.add("fill-");
		colorPrefixes.add("stroke-");

		colorStopPrefixes.add("from-");
		colorStopPrefixes.add("mask-b-from-");
		colorStopPrefixes.add("mask-b-to-");
		colorStopPrefixes.add("mask-conic-from-");
		colorStopPrefixes.add("mask-conic-to-");
		colorStopPrefixes.add("mask-l-from-");
		colorStopPrefixes.add("mask-l-to-");
		colorStopPrefixes.add("mask-linear-from-");
		colorStopPrefixes.add("mask-linear-to-");
		colorStopPrefixes.add("mask-r-from-");
		colorStopPrefixes.add("mask-r-to-");
		colorStopPrefixes.add("mask-radial-from-");
		colorStopPrefixes.add("mask-radial-to-");
		colorStopPrefixes.add("mask-t-from-");
		colorStopPrefixes.add("mask-t-to-");
		colorStopPrefixes.add("mask-x-from-");
		colorStopPrefixes.add("mask-x-to-");
		colorStopPrefixes.add("mask-y-from-");
		colorStopPrefixes.add("mask-y-to-");
		colorStopPrefixes.add("to-");
		colorStopPrefixes.add("via-");

		// Dash-led entries cover names starting with a dash. For example, -bg-conic-90 splits at
		// its last dash into -bg-conic- and 90, misses every earlier set, and yields
		// -bg-conic-<angle>.
		anglePrefixes.add("-bg-conic-");
		anglePrefixes.add("-bg-linear-");
		anglePrefixes.add("bg-conic-");
		anglePrefixes.add("bg-linear-");

		radialPrefixes.add("mask-radial-");

		colorNames.add("-red-");
		colorNames.add("-orange-");
		colorNames.add("-amber-");
		colorNames.add("-yellow-");
		colorNames.add("-lime-");
		colorNames.add("-green-");
		colorNames.add("-emerald-");
		colorNames.add("-teal-");
		colorNames.add("-cyan-");
		colorNames.add("-sky-");
		colorNames.add("-blue-");
		colorNames.add("-indigo-");
		colorNames.add("-violet-");
		colorNames.add("-purple-");
		colorNames.add("-fuchsia-");
		colorNames.add("-pink-");
		colorNames.add("-rose-");
		colorNames.add("-slate-");
		colorNames.add("-gray-");
		colorNames.add("-zinc-");
		colorNames.add("-neutral-");
		colorNames.add("-stone-");
		// -black and -white have no trailing dash, so they match without a shade after them. For
		// example, to-white splits at index 2 into prefix to- and value white, giving to-<color>.
		colorNames.add("-black");
		colorNames.add("-white");
	}

	/**
	 * Which delimiter the variable part was found in. It stays null when the name is split at a
	 * color name or at a dash.
	 */
	enum Mode {
		PARENTHESES,
		SQUARE_BRACKET
	}

	/**
	 * Returns a ClassMatch holding the pattern and VariableType of className, or null if no branch
	 * fits. className must not be null, or the first lastIndexOf call throws. index ends at the
	 * split point and serves both the value and the prefix. In the bracket branches the prefix is
	 * the text before index; elsewhere it is the text up to and including the dash at index.
	 */
	final ClassMatch parseVariable(String className) {
		// Both stay null unless a delimiter pair or a split point is found; a null value sends the
		// method straight to its final return null.
		Mode mode = null;
		String value = null;

		int index;
		// The > 0 tests ignore a delimiter at position 0, so a name whose only [ is its first
		// character goes on to the parenthesis check. Square brackets are tried before
		// parentheses, so in bg-[url(a)] the value is url(a).
		if ((index = className.lastIndexOf("[")) > 0) {
			int closeIndex;
			// Both brackets are found from the end of the name. If no ] follows the last [, value
			// stays null and the method returns null without trying parentheses or dashes, because
			// the branches form an else chain.
			if ((closeIndex = className.lastIndexOf("]")) > 0 && index < closeIndex) {
				mode = Mode.SQUARE_BRACKET;
				value = className.substring(index + 1, closeIndex);
			}
		} else if ((index = className.lastIndexOf("(")) > 0) {
			int closeIndex;
			// Same rule for parentheses. For example, in fill-(--c) index is 5 and the value is
			// --c.
			if ((closeIndex = className.lastIndexOf(")")) > 0 && index < closeIndex) {
				mode = Mode.PARENTHESES;
				value = className.substring(index + 1, closeIndex);
			}
		} else {
			// With no delimiter, a known color name is looked for first, because splitting at the
			// last dash would cut a color with its shade, such as red-500, in two.
			boolean found = false;
			// colorNames is a HashSet, whose iteration order is not defined. When a name holds
			// more than one listed color, which one is used depends on that order.
			for (String colorName : colorNames) {
				if (className.contains(colorName)) {
					found = true;
					index = className.indexOf(colorName);
					// index points at the dash before the color, so the value keeps the color and
					// its shade. For example, from-red-500 gives index 4 and value red-500, and
					// the prefix later becomes from-.
					value = className.substring(index + 1);
					break;
				}
			}
			// Fallback split at the last dash: p-4 gives index 1 and value 4. A name with no dash,
			// or with a dash only at position 0, leaves value null, and the method returns null.
			if (!found && (index = className.lastIndexOf("-")) > 0) {
				value = className.substring(index + 1);
			}
		}

		// Every check below returns on its first hit, so their order decides the result. A name
		// that passes none falls through to null.
		if (value != null) {
			// parse square bracket
			if (mode == Mode.SQUARE_BRACKET) {
				String prefix;
				// The prefix here excludes the bracket. For example, mask-radial-[50%_50%] gives
				// prefix mask-radial-, and because its value contains an underscore it returns the
				// SIZE pattern.
				if ((prefix = className.substring(0, index)).equals("mask-radial-") && value.contains("_")) {
					return new ClassMatch(prefix + "[<size>_<size>]", VariableType.SIZE);
				}
				// The color check comes before the generic value check, so a prefix in both sets
				// is reported as a color.
				if (colorPrefixes.contains(prefix)) {
					return new ClassMatch(prefix + "[<color>]", VariableType.COLOR);
				}
				if (valuePrefixes.contains(prefix)) {
					return new ClassMatch(prefix + "[<value>]", VariableType.VALUE);
				}
			}

			// parse parentheses
			if (mode == Mode.PARENTHESES) {
				// The prefix excludes the parenthesis. For example, text-(length:--size) gives the
				// prefix text- and the value length:--size.
				String prefix = className.substring(0, index);
				// Type hints are checked in this order and only for functionalPrefixes. A hint on
				// any other prefix, or a hint not listed here, drops to the plain custom-property
				// check below.
				if (value.startsWith("length:") && functionalPrefixes.contains(prefix)) {
					return new ClassMatch(prefix + "(length:<custom-property>)", VariableType.LENGTH_CUSTOM_PROPERTY);
				}
				if (value.startsWith("color:") && functionalPrefixes.contains(prefix)) {
					return new ClassMatch(prefix + "(color:<custom-property>)", VariableType.COLOR_CUSTOM_PROPERTY);
				}
				if (value.startsWith("image:") && functionalPrefixes.contains(prefix)) {
					return new ClassMatch(prefix + "(image:<custom-property>)", VariableType.IMAGE_CUSTOM_PROPERTY);
				}
				if (value.startsWith("family-name:") && functionalPrefixes.contains(prefix)) {
					return new ClassMatch(prefix + "(family-name:<custom-property>)", VariableType.FAMILY_NAME_CUSTOM_PROPERTY);
				}
				// The value is not inspected here, so bg-(--x) gives bg-(<custom-property>) even
				// though bg- is a functional prefix.
				if (customPropertyPrefixes.contains(prefix) || valuePrefixes.contains(prefix)) {
					return new ClassMatch(prefix + "(<custom-property>)", VariableType.CUSTOM_PROPERTY);
				}
			}

			// numbers
			if (NumberUtils.isCreatable(value)) {
				// index + 1 keeps the split dash in the prefix, so -mt-2 gives -mt-. In the
				// bracket branches this prefix ends with [ or (, which no entry in the remaining
				// sets does, so a bracketed name only matches in its own branch above.
				String prefix = className.substring(0, index + 1);
				// isCreatable accepts decimals and signs, so px-0.5 gives px-<number>. A value
				// like 4px is not a number and moves on to the later checks.
				if (numberPrefixes.contains(prefix)) {
					return new ClassMatch(prefix + "<number>", VariableType.NUMBER);
				}
			}

			// percentages
			if (value.endsWith("%")) {
				// from-10% gives index 4, value 10% and prefix from-. This check runs before the
				// color-stop check, so a percentage stop is not read as a color.
				String prefix = className.substring(0, index + 1);
				if (percentagePrefixes.contains(prefix)) {
					return new ClassMatch(prefix + "<percentage>", VariableType.PERCENTAGE);
				}
			}

			// fractions
			if (value.contains("/")) {
				// w-1/2 gives value 1/2 and prefix w-; only the text after the split is tested for
				// the slash.
				String prefix = className.substring(0, index + 1);
				if (fractionPrefixes.contains(prefix)) {
					return new ClassMatch(prefix + "<fraction>", VariableType.FRACTION);
				}
			}

			// Shared by the last two checks, which are reached when the value was not claimed by
			// the number, percentage or fraction sets for its prefix.
			String prefix = className.substring(0, index + 1);
			// colors
			if (colorStopPrefixes.contains(prefix)) {
				// The only branch that passes the raw value on to ClassMatch. For example,
				// via-sky-400 returns via-<color> with the value sky-400.
				return new ClassMatch(prefix + "<color>", value, VariableType.COLOR);
			}

			// angles
			if (anglePrefixes.contains(prefix)) {
				// The value is not examined here: any tail after these prefixes that the earlier
				// checks did not claim yields <angle>, such as bg-linear-45.
				return new ClassMatch(prefix + "<angle>", VariableType.ANGLE);
			}
		}

		// Reached when the name could not be split or its prefix fits no set for its kind of
		// value. For example, bg-red-500 ends here because bg- is not a color-stop or angle
		// prefix.
		return null;
	}
}
