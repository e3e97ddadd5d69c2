package com.ixvitor.jef.search;

import com.ixvitor.jef.Config;
import com.google.common.collect.Multimap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * Generalized JEI stat filter.
 *
 * Goals:
 * - Support comparisons like >, >=, <, <=, =, : on STAT names.
 * - Data-driven: map user-friendly stat names/aliases to Minecraft Attributes (or pseudo stats like DPS).
 * - Extensible: stat names are resolved through AttributeAliasIndex.
 *
 * Semantics:
 * - '!' prefixes an attribute expression, '#' a tooltip expression.
 * - Prefix '-' denies a numeric/stat token.
 */
public final class JeiStatFilter {
	private JeiStatFilter() {}

	private static final Pattern QUOTE_PATTERN = Pattern.compile("\"");
	// Keep multi-word quoted tokens together, including an optional '-' and prefix character.
	private static final Pattern FILTER_SPLIT_PATTERN = Pattern.compile("(-?(?:[@#$%^&]|!)?\".*?(?:\"|$)\\S*|\\S+)");

	// Cached MethodHandle for typed-ingredient compatibility. Resolved once, reused every call.
	@Nullable
	private static volatile MethodHandle TYPED_INGREDIENT_GET_INGREDIENT = null;

	public static Object getIngredientReflective(Object typedIngredient) {
		try {
			// The volatile field is read once into a local so the null check and the invoke use
			// the same handle. If resolving throws, nothing is cached and resolution is retried on
			// the next call.
			MethodHandle mh = TYPED_INGREDIENT_GET_INGREDIENT;
			if (mh == null) {
				// Resolve 'getIngredient' reflectively across Typed ingredient types.
				// NOTE: We only use this opportunistically; if anything fails we fall back to raw ingredient.
				mh = resolveGetIngredient(typedIngredient.getClass());
				// The cached handle is the one resolved for the first argument's class and is
				// reused for every later argument; any failure to invoke returns the argument
				// itself.
				TYPED_INGREDIENT_GET_INGREDIENT = mh;
			}

			return mh.invoke(typedIngredient);
		} catch (Throwable ignored) {
			return typedIngredient;
		}
	}

	/**
	 * Resolve getIngredient reflectively. Used once, result cached by caller.
	 */
	@SuppressWarnings("ReflectionWithoutCacheInspection")
	private static MethodHandle resolveGetIngredient(Class<?> typedIngredientClass) throws Exception {
		Method method = typedIngredientClass.getMethod("getIngredient");
		method.setAccessible(true);

		return MethodHandles.publicLookup().unreflect(method);
	}

	/**
	 * Parsed filter query split into plain text vs. JEI-stat expressions.
	 */
	public static final class Parsed {
		public final String vanilla;
		public final List<Expression> include;
		public final List<Expression> exclude;
		public final List<TooltipExpression> includeTooltip;
		public final List<TooltipExpression> excludeTooltip;

		public Parsed(String vanilla, List<Expression> include, List<Expression> exclude, List<TooltipExpression> includeTooltip, List<TooltipExpression> excludeTooltip) {
			this.vanilla = vanilla;
			this.include = include;
			this.exclude = exclude;
			this.includeTooltip = includeTooltip;
			this.excludeTooltip = excludeTooltip;
		}
	}

	public static Parsed parseAndStrip(String filterText) {
		if (filterText == null || filterText.isEmpty()) {
			// Null or empty input comes back as-is with no expressions, so vanilla may be null.
			return new Parsed(filterText, List.of(), List.of(), List.of(), List.of());
		}

		List<Expression> include = new ArrayList<>();
		List<Expression> exclude = new ArrayList<>();
		List<TooltipExpression> includeTooltip = new ArrayList<>();
		List<TooltipExpression> excludeTooltip = new ArrayList<>();

		// Each '|' group is scanned on its own. The separator is appended even for a blank group,
		// so the rebuilt text keeps the same number of groups, e.g. "a | |b" becomes "a||b".
		final String[] orParts = filterText.split("\\|");
		StringBuilder rebuilt = new StringBuilder();
		for (int i = 0; i < orParts.length; i++) {
			final String part = orParts[i].trim();
			if (i > 0) rebuilt.append('|');
			if (part.isEmpty()) continue;

			Matcher m = FILTER_SPLIT_PATTERN.matcher(part);
			boolean firstOutToken = true;
			while (m.find()) {
				final String tokenRaw = m.group(1);
				final boolean remove = tokenRaw.startsWith("-");
				final String bodyRaw = remove ? tokenRaw.substring(1) : tokenRaw;
				final String bodyClean = QUOTE_PATTERN.matcher(bodyRaw).replaceAll("").trim();
				if (bodyClean.isEmpty()) continue;

				// An '!' token never reaches the plain-text query, even when its expression fails
				// to parse or names an unknown attribute. The '-' was already stripped, so
				// "-!armor>5" lands in exclude.
				if (bodyClean.startsWith("!")) {
					final String exprText = bodyClean.substring(1);
					Optional<Expression> expr = Expression.parse(exprText);
					if (!expr.isPresent()) continue;

					if (remove) exclude.add(expr.get());
					else include.add(expr.get());
					continue;
				}

				if (bodyClean.startsWith("#")) {
					final String exprText = bodyClean.substring(1);
					// A '#' token without any comparator character falls through and is kept
					// verbatim as plain text.
					final boolean hasComparatorIntent = exprText.contains(">") || exprText.contains("<") || exprText.contains("=") || exprText.contains(":");
					if (hasComparatorIntent) {
						Optional<TooltipExpression> expr = TooltipExpression.parse(exprText);
						if (expr.isPresent()) {
							if (remove) excludeTooltip.add(expr.get());
							else includeTooltip.add(expr.get());
							continue;
						}

						// A comparison that does not parse keeps only its label, e.g.
						// "#speed>fast" becomes "#speed".
						final String cleanedToken = stripComparatorFromTooltipToken(tokenRaw);
						// Only the label part of an unparsable comparison is passed on to the plain-text query.
						if (cleanedToken != null && !cleanedToken.isBlank()) {
							if (!firstOutToken) rebuilt.append(' ');
							rebuilt.append(cleanedToken);
							firstOutToken = false;
						}

						continue;
					}
				}

				// '$' comparisons never become expressions here; they are only rewritten to a '#'
				// label token.
				if (bodyClean.startsWith("$") && (bodyClean.contains(">") || bodyClean.contains("<") || bodyClean.contains("=") || bodyClean.contains(":"))) {
					final String cleanedToken = stripComparatorFromTooltipToken(tokenRaw);
					// Only the label part of the comparison is passed on to the plain-text query.
					if (cleanedToken != null && !cleanedToken.isBlank()) {
						if (!firstOutToken) rebuilt.append(' ');
						rebuilt.append(cleanedToken);
						firstOutToken = false;
					}

					continue;
				}

				// The raw token, quotes and leading '-' included, is passed on so the plain-text
				// search sees it unchanged.
				if (!firstOutToken) rebuilt.append(' ');
				rebuilt.append(tokenRaw);
				firstOutToken = false;
			}
		}

		return new Parsed(rebuilt.toString(), List.copyOf(include), List.copyOf(exclude), List.copyOf(includeTooltip), List.copyOf(excludeTooltip));
	}

	/**
	 * If a user writes '#...' or '$...' as a comparator expression (e.g. $@>3) the remaining
	 * trailing token pollutes the plain-text query. Keep the prefix + the tooltip-label payload
	 * but drop everything after the first comparator char.
	 */
	@Nullable
	private static String stripComparatorFromTooltipToken(String tokenRaw) {
		if (tokenRaw == null) return null;

		final String token = tokenRaw.trim();
		final boolean remove = token.startsWith("-");
		final String body = remove ? token.substring(1) : token;
		if (body.isEmpty()) return null;
		final char prefix = body.charAt(0);
		if (prefix != '#' && prefix != '$') return null;

		int cut = -1;
		for (int i = 1; i < body.length(); i++) {
			final char c = body.charAt(i);
			if (c == '>' || c == '<' || c == '=' || c == ':') {
				cut = i;
				break;
			}
		}

		// -1 means no comparator and 1 means it directly follows the prefix; both return the
		// untrimmed input unchanged. For "-$@>3" the cut is at index 2 and the result is "-#@".
		if (cut <= 1) return tokenRaw;
		String cleaned = body.substring(0, cut);
		// Rewrite '$' -> '#' so the remaining token is explicitly a tooltip search.
		if (prefix == '$') cleaned = "#" + cleaned.substring(1);
		return remove ? ("-" + cleaned) : cleaned;
	}

	private enum Op {
		GT, GTE, LT, LTE, EQ, EXISTS;

		boolean test(double actual, double expected) {
			return switch (this) {
				case GT -> actual > expected;
				case GTE -> actual >= expected;
				case LT -> actual < expected;
				case LTE -> actual <= expected;
				// EQ allows 1e-6 slack so a sum such as 0.1+0.2 still equals 0.3. EXISTS treats a
				// value that computes to zero as absent, while negative values count as present.
				case EQ -> Math.abs(actual - expected) < 1.0e-6;
				case EXISTS -> Math.abs(actual) > 1.0e-12;
			};
		}
	}

	public static final class Expression {
		@Nullable
		private final Attribute attribute;
		private final boolean dps;
		private final Op op;
		private final double expected;
		private final SlotMode slotMode;

		private Expression(@Nullable Attribute attribute, boolean dps, Op op, double expected, SlotMode slotMode) {
			this.attribute = attribute;
			this.dps = dps;
			this.op = op;
			this.expected = expected;
			this.slotMode = slotMode;
		}

		public static Optional<Expression> parse(String text) {
			if (text == null) return Optional.empty();
			final String s = text.trim().toLowerCase(Locale.ROOT);
			if (s.isEmpty()) return Optional.empty();

			ParsedComparison cmp = ParsedComparison.parse(s);
			if (cmp == null) return Optional.empty();

			final String left = cmp.left;

			// Pseudo-stat: DPS (main hand)
			if (left != null) {
				// '_' and '-' are removed, so "damage_per_second" and "damage-per-sec" both select
				// DPS.
				final String key = left.replace("_", "").replace("-", "");
				if (key.equals("dps") || key.equals("damagepersecond") || key.equals("damagepersec")) {
					return Optional.of(new Expression(null, true, cmp.op, cmp.right, SlotMode.MAIN_HAND));
				}
			}

			// Attribute mapping via alias index.
			// Keys are resolved as:
			// - direct attribute key: movementspeed
			// - attribute id: minecraft:movement_speed / movement_speed
			// - explicit prefix: attr:movementspeed / attribute:minecraft:movement_speed
			final Attribute attr = resolveAttribute(cmp.left);
			if (attr == null) return Optional.empty();

			// Default slot mode: "max across worn gear" for armor stats, main-hand for combat stats.
			final SlotMode slotMode = SlotMode.defaultFor(attr);
			return Optional.of(new Expression(attr, false, cmp.op, cmp.right, slotMode));
		}

		public boolean matches(ItemStack stack) {
			final double value;
			if (dps) {
				value = computeDps(stack);
			} else {
				if (attribute == null) return false;
				value = slotMode.compute(stack, attribute);
			}

			return op.test(value, expected);
		}
	}

	/**
	 * DPS approximation using main-hand damage * attack speed.
	 * Uses base values + addition/multiply modifiers on MAIN_HAND.
	 */
	public static double computeDps(ItemStack stack) {
		// DPS heuristic:
		// damage = base attack damage + addition + base multiply
		// then multiplied by product(1 + amount) of the MULTIPLY_TOTAL modifiers
		// speed similar
		// dps = damage * speed
		final double damage = attributeValueForSlot(stack, Attributes.f_22281_, EquipmentSlot.MAINHAND);
		final double speed = attributeValueForSlot(stack, Attributes.f_22283_, EquipmentSlot.MAINHAND);
		// Without player context, f_22281_ base 1.0 plus an addition of 5 gives 6, and f_22283_
		// base 4.0 plus -2.4 gives 1.6, so DPS is 9.6. A non-positive damage or speed gives 0,
		// never a negative DPS.
		if (damage <= 0.0 || speed <= 0.0) return 0.0;
		return damage * speed;
	}

	public static final class TooltipExpression {
		private final String label; // normalized label (without +/- and values)
		private final Op op;
		private final double expected;

		private TooltipExpression(String label, Op op, double expected) {
			this.label = normalizeLabel(label);
			this.op = op;
			this.expected = expected;
		}

		public static Optional<TooltipExpression> parse(String text) {
			if (text == null) return Optional.empty();
			final String s = text.trim();
			if (s.isEmpty()) return Optional.empty();

			ParsedComparison cmp = ParsedComparison.parse(s.toLowerCase(Locale.ROOT));
			if (cmp == null) return Optional.empty();
			if (cmp.left == null || cmp.left.trim().isEmpty()) return Optional.empty();

			return Optional.of(new TooltipExpression(cmp.left, cmp.op, cmp.right));
		}

		public boolean matches(ItemStack stack) {
			final List<String> lines = getTooltipLinesSafe(stack);
			if (lines.isEmpty()) return false;

			for (String line : lines) {
				final ParsedLine parsed = ParsedLine.parse(line);
				if (parsed == null) continue;
				// Substring match on normalized labels: "damage" matches a line read as "attack
				// damage". Only lines holding a number are considered, and for EXISTS the first
				// label hit returns true whatever its value.
				if (!parsed.label.contains(label)) continue;
				if (op == Op.EXISTS) return true;
				if (op.test(parsed.value, expected)) return true;
			}

			return false;
		}
	}

	private static List<String> getTooltipLinesSafe(ItemStack stack) {
		try {
			// Any failure while building the tooltip yields an empty list, so the expression
			// simply does not match. The flag chosen depends on mc.f_91066_.f_92125_.
			final Minecraft mc = Minecraft.m_91087_();
			final List<Component> lines = stack.m_41651_(mc.f_91074_, mc.f_91066_.f_92125_
				? TooltipFlag.Default.f_256730_
				: TooltipFlag.Default.f_256752_
			);

			final List<String> out = new ArrayList<>(lines.size());
			for (Component c : lines) out.add(c.getString());
			return out;
		} catch (Throwable t) {
			return List.of();
		}
	}

	private static String normalizeLabel(String s) {
		String out = s.toLowerCase(Locale.ROOT).trim();
		// turn +/- signs and other symbols (except '%') into spaces, then collapse whitespace
		out = out.replaceAll("[\\+\\-]", " ");
		out = out.replaceAll("[^a-z0-9% ]", " ");
		out = out.replaceAll("\\s+", " ").trim();
		return out;
	}

	private static final class ParsedLine {
		final double value;
		final String label;

		private ParsedLine(double value, String label) {
			this.value = value;
			this.label = normalizeLabel(label);
		}

		@Nullable
		static ParsedLine parse(String line) {
			if (line == null) return null;
			final String s = line.trim();
			if (s.isEmpty()) return null;

			// find a number
			Matcher m = Pattern.compile("([+-]?\\d+(?:\\.\\d+)?)\\s*%?").matcher(s);
			// Only the first number in the line is used. "+7 Attack Damage" gives 7 with label
			// "Attack Damage"; "Durability: 100" has nothing after the number, so the text before
			// it becomes the label.
			if (!m.find()) return null;
			final double value;
			try {
				value = Double.parseDouble(m.group(1));
			} catch (NumberFormatException e) {
				return null;
			}

			// label is the text after the number, or the text before it if nothing follows
			String after = s.substring(m.end()).trim();
			String before = s.substring(0, m.start()).trim();

			String label = after.isEmpty() ? before : after;
			if (label.isEmpty()) return null;

			return new ParsedLine(value, label);
		}
	}

	private static final class ParsedComparison {
		final String left;
		final Op op;
		final double right;

		private ParsedComparison(String left, Op op, double right) {
			this.left = left;
			this.op = op;
			this.right = right;
		}

		@Nullable
		static ParsedComparison parse(String s) {
			// Find comparator in these forms:
			// 1) "stat op number" (e.g. armor>=10)
			// 2) "stat:value" or "stat:+value" or "stat:value%" (e.g. critchance:+9%)
			// Where op is one of: >=, <=, >, <, =, :
			String[] ops = new String[] { ">=", "<=", ">", "<", "=", ":" };
			// Operators are tried in this list order, not by position, so ">=" and "<=" are found
			// before their one-char forms and ':' is tried last, letting
			// "minecraft:movement_speed>0.1" keep its namespaced id. The first operator present
			// decides: if either side is empty or the right side is not a number, null is returned
			// and no later operator is tried, so "attr:armor" fails on ':'.
			for (String opText : ops) {
				int idx = s.indexOf(opText);
				// An operator at the very start has no stat name, so the next operator in the list
				// is tried.
				if (idx <= 0) continue; // require left side

				String left = s.substring(0, idx).trim();
				String rightText = s.substring(idx + opText.length()).trim();
				if (left.isEmpty() || rightText.isEmpty()) return null;

				// normalize: allow '%' and '+'
				rightText = rightText.replace("%", "").trim();
				if (rightText.startsWith("+")) rightText = rightText.substring(1).trim();

				double right;
				try {
					right = Double.parseDouble(rightText);
				} catch (NumberFormatException e) {
					return null;
				}

				Op op;
				switch (opText) {
					case ">" -> op = Op.GT;
					case ">=" -> op = Op.GTE;
					case "<" -> op = Op.LT;
					case "<=" -> op = Op.LTE;
					case "=", ":" -> op = Op.EQ;
					default -> op = Op.EQ;
				}

				return new ParsedComparison(left, op, right);
			}

			// Non-numeric: allow simple exists checks: stat
			// Treat plain token as "exists" (op=EXISTS, right ignored).
			String left = s.trim();
			if (left.isEmpty()) return null;
			return new ParsedComparison(left, Op.EXISTS, 0.0);
		}
	}

	@Nullable
	private static Attribute resolveAttribute(String raw) {
		String key = raw.trim().toLowerCase(Locale.ROOT);
		if (key.startsWith("attr:")) key = key.substring("attr:".length());
		else if (key.startsWith("attribute:")) key = key.substring("attribute:".length());

		// An alias hit wins; otherwise the key itself is used as an id, with "minecraft:" added
		// when it has no namespace. An unknown id resolves to null and the expression is dropped.
		String resolved = AttributeAliasIndex.resolveToId(key);
		String id = resolved != null ? resolved : key;
		if (!id.contains(":")) {
			id = "minecraft:" + id;
		}

		final ResourceLocation rl = ResourceLocation.m_135820_(id);
		if (rl == null) return null;
		return BuiltInRegistries.f_256951_.m_6612_(rl).orElse(null);
	}

	private enum SlotMode {
		MAIN_HAND,
		MAX_ARMOR_SLOT,
		MAX_ANY_SLOT;

		static SlotMode defaultFor(Attribute attribute) {
			// These three attributes take the best of the four armor slots, the next two are
			// main-hand only, and all others take the best of all six slots.
			if (attribute == Attributes.f_22284_ || attribute == Attributes.f_22285_ || attribute == Attributes.f_22278_) {
				return MAX_ARMOR_SLOT;
			}

			if (attribute == Attributes.f_22281_ || attribute == Attributes.f_22283_) {
				return MAIN_HAND;
			}

			// Most others are fine from any slot.
			return MAX_ANY_SLOT;
		}

		double compute(ItemStack stack, Attribute attribute) {
			return switch (this) {
				case MAIN_HAND -> attributeValueForSlot(stack, attribute, EquipmentSlot.MAINHAND);
				case MAX_ARMOR_SLOT -> {
					// Slots without modifiers count as 0 and best starts at 0, so this mode never
					// goes below 0.
					double best = 0.0;
					for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
						best = Math.max(best, attributeValueForSlot(stack, attribute, slot));
					}
					yield best;
				}
				case MAX_ANY_SLOT -> {
					// Slots without modifiers yield 0, so a negative result survives only when
					// every slot computes negative.
					double best = attributeValueForSlot(stack, attribute, EquipmentSlot.MAINHAND);
					best = Math.max(best, attributeValueForSlot(stack, attribute, EquipmentSlot.OFFHAND));
					for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
						best = Math.max(best, attributeValueForSlot(stack, attribute, slot));
					}
					yield best;
				}
			};
		}
	}

	/**
	 * Compute attribute value for a specific slot using base attribute value + modifiers.
	 * Best-effort: only includes ADDITION and MULTIPLY_BASE/MULTIPLY_TOTAL in a simplified way.
	 */
	private static double attributeValueForSlot(ItemStack stack, Attribute attribute, EquipmentSlot slot) {
		// Player-context combat approximation: compute what your current player stat
		// would be if you held THIS item.
		if (slot == EquipmentSlot.MAINHAND && Config.USE_PLAYER_CONTEXT_COMBAT.get() && isCombatAttribute(attribute)) {
			double v = computeCombatWithPlayerContext(stack, attribute);
			if (!Double.isNaN(v)) return v;
		}

		Multimap<Attribute, AttributeModifier> modifiers;
		try {
			modifiers = stack.m_41638_(slot);
		} catch (Throwable t) {
			return 0.0;
		}

		Collection<AttributeModifier> list = modifiers.get(attribute);
		// A stat the item has no modifiers for counts as 0, even when a base value is known.
		if (list == null || list.isEmpty()) return 0.0;

		double base = baseValueIfKnown(attribute);
		// A zero base counts as unknown, so f_22282_ and every unlisted attribute ignore
		// MULTIPLY_BASE and get only additions times MULTIPLY_TOTAL.
		boolean hasKnownBase = Math.abs(base) > 1.0e-12;

		double add = 0.0;
		double multiplyBase = 0.0;
		double multiplyTotal = 1.0;

		for (AttributeModifier mod : list) {
			final AttributeModifier.Operation op;
			try {
				op = mod.m_22217_();
			} catch (Throwable t) {
				continue;
			}
			final double amount;
			try {
				amount = mod.m_22218_();
			} catch (Throwable t) {
				continue;
			}

			if (op == AttributeModifier.Operation.ADDITION) {
				add += amount;
			} else if (op == AttributeModifier.Operation.MULTIPLY_BASE) {
				multiplyBase += amount;
			} else if (op == AttributeModifier.Operation.MULTIPLY_TOTAL) {
				// MULTIPLY_TOTAL modifiers compound: amounts 0.1 and 0.2 give a factor of 1.1 ×
				// 1.2 = 1.32.
				multiplyTotal *= (1.0 + amount);
			}
		}

		// value = (base + add + base × multiplyBase) × multiplyTotal; base 4.0, add -2.4 and
		// multiplyBase 0.5 give 3.6 before the total factor.
		double value = hasKnownBase ? base : 0.0;
		value += add;
		if (hasKnownBase) value += base * multiplyBase;
		value *= multiplyTotal;

		return value;
	}

	private static boolean isCombatAttribute(Attribute attribute) {
		return attribute == Attributes.f_22281_
			|| attribute == Attributes.f_22283_
			|| attribute == Attributes.f_22282_;
	}

	/**
	 * Computes CURRENT player stat while replacing mainhand additions with this candidate item.
	 * If the player can't be resolved, returns NaN so caller can fallback.
	 */
	private static double computeCombatWithPlayerContext(ItemStack candidate, Attribute attribute) {
		try {
			final Minecraft mc = Minecraft.m_91087_();
			@Nullable LocalPlayer player = mc.f_91074_;
			// Without a local player, NaN tells the caller to fall back.
			if (player == null) return Double.NaN;

			// Player value 7, held item adding 6 and candidate adding 3 give 4. Multiply modifiers
			// from the held item stay in the player value.
			final double playerCurrent = player.m_21133_(attribute);

			final ItemStack held = player.m_21205_();
			final double heldAdd = sumAdditions(held, attribute, EquipmentSlot.MAINHAND);
			final double candAdd = sumAdditions(candidate, attribute, EquipmentSlot.MAINHAND);

			// NOTE: This is intentionally an approximation; only ADDITION modifiers are swapped.
			return playerCurrent - heldAdd + candAdd;
		} catch (Throwable t) {
			return Double.NaN;
		}
	}

	private static double sumAdditions(ItemStack stack, Attribute attribute, EquipmentSlot slot) {
		Multimap<Attribute, AttributeModifier> modifiers;
		try {
			modifiers = stack.m_41638_(slot);
		} catch (Throwable t) {
			return 0.0;
		}

		Collection<AttributeModifier> list = modifiers.get(attribute);
		if (list == null || list.isEmpty()) return 0.0;

		double add = 0.0;
		for (AttributeModifier mod : list) {
			try {
				// Modifiers that throw while being read are skipped; only ADDITION amounts are
				// summed.
				if (mod.m_22217_() == AttributeModifier.Operation.ADDITION) {
					add += mod.m_22218_();
				}
			} catch (Throwable ignored) {}
		}

		return add;
	}

	private static double baseValueIfKnown(Attribute attribute) {
		// Known defaults for the combat attributes. For others, multiplication won't work (base must be 0).
		if (attribute == Attributes.f_22281_) return 1.0;
		if (attribute == Attributes.f_22283_) return 4.0;
		if (attribute == Attributes.f_22282_) return 0.0;
		// Default to 0 for unknown attributes to avoid "phantom base" issues
		return 0.0;
	}
}
