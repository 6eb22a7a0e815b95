package rallemex.iccube.server.gvi.request.parseMdx;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An MDX SELECT statement parsed against a cube of a loaded schema: the cube it reads (that of its
 * innermost sub-select) and the member paths it names (e.g. [Measures].[Amount], [Time].&[2024]).
 * A hand-written tokenizer and recursive-descent parser of the statement:
 *
 * <pre>
 * statement := [WITH (MEMBER path AS expr (, name = expr)* | SET path AS expr)+] select
 * select    := SELECT [axis (, axis)*] FROM (path | ( select )) [WHERE expr] [CELL PROPERTIES names]
 * axis      := [NON EMPTY] expr [[DIMENSION] PROPERTIES path (, path)*] ON (COLUMNS | ROWS | PAGES
 *              | SECTIONS | CHAPTERS | AXIS(n) | n)
 * expr      := OR, XOR, AND, NOT, comparisons, IS, + -, * /, ^, the range ":", unary + - EXISTING, then
 *              numbers, strings, {set}, (tuple), CASE ... END, member paths and function calls
 * </pre>
 *
 * Nothing is evaluated.
 */
public final class OlapParsedMdxQuery
{
	private static final Set<String> RESERVED = Set.of("SELECT", "FROM", "WHERE", "WITH", "MEMBER", "SET", "AS", "ON", "NON", "CELL", "PROPERTIES", "DIMENSION",
			"AND", "OR", "XOR", "NOT", "IS", "WHEN", "THEN", "ELSE", "END");

	private static final List<String> AXES = List.of("COLUMNS", "ROWS", "PAGES", "SECTIONS", "CHAPTERS");

	private enum Kind
	{
		NAME, KEY, IDENTIFIER, STRING, NUMBER, OPERATOR, END
	}

	private record Token(Kind kind, String text, int position)
	{
	}

	/**
	 * The statement does not parse.
	 */
	private static class MdxSyntaxException extends Exception
	{
		MdxSyntaxException(String message, int position)
		{
			super(message + " at position " + position);
		}
	}

	private final List<Token> tokens;
	private int next;
	/**
	 * The member paths, each segment as written (a key segment starts with "&").
	 */
	private final List<List<String>> paths = new ArrayList<>();
	private String cubeName;

	private OlapParsedMdxQuery(String mdx) throws MdxSyntaxException
	{
		this.tokens = tokenize(mdx);
		statement();
	}

	/**
	 * The measures of the cube the statement names (in their order of first use) and the cube of
	 * its FROM; parseError when the statement does not parse.
	 */
	public static GviParsedMdxResult getResult(OlapEngineRequestContext context, OlapSchema schema, String schemaName, OlapCube cube, String cubeName, String mdx,
			int mdxVersion)
	{
		final OlapParsedMdxQuery parsed;
		try
		{
			parsed = new OlapParsedMdxQuery(mdx);
		}
		catch (MdxSyntaxException ex)
		{
			OlapLoggers.GVI_REQUEST.debug("[GVI] parse MDX [schema:" + schemaName + "] [cube:" + cubeName + "] " + ex.getMessage());
			return new GviParsedMdxResult(mdxVersion, schemaName, cubeName, true);
		}
		final IOlapDimensionsPermission permissions = context.getSchemaPermissions(schema).getDimensionsPermissions(cube);
		final OlapNameContext names = permissions.getNamingContext(context.getNameContext());
		final List<OlapMeasureMember> measures = cube.getMeasuresDimension().getMeasureMembers(permissions.getMemberFilter());
		final List<String> named = new ArrayList<>();
		for (List<String> path : parsed.paths)
		{
			if (path.size() < 2 || !path.get(0).equalsIgnoreCase("Measures"))
				continue;
			for (OlapMeasureMember measure : measures)
			{
				final String name = measure.getName(names);
				if (name.equalsIgnoreCase(path.get(1)) && !named.contains(name))
					named.add(name);
			}
		}
		return new GviParsedMdxResult(mdxVersion, schemaName, cubeName, named, parsed.cubeName);
	}

	private static List<Token> tokenize(String mdx) throws MdxSyntaxException
	{
		final List<Token> tokens = new ArrayList<>();
		final int length = mdx.length();
		int ii = 0;
		while (ii < length)
		{
			final char cc = mdx.charAt(ii);
			final int start = ii;
			if (Character.isWhitespace(cc))
				ii++;
			else if (mdx.startsWith("--", ii) || mdx.startsWith("//", ii))
				ii = mdx.indexOf('\n', ii) < 0 ? length : mdx.indexOf('\n', ii);
			else if (mdx.startsWith("/*", ii))
			{
				ii = mdx.indexOf("*/", ii + 2) + 2;
				if (ii < 2)
					throw new MdxSyntaxException("unclosed comment", start);
			}
			else if (cc == '[' || (cc == '&' && mdx.startsWith("[", ii + 1)))
			{
				ii = quoted(mdx, cc == '[' ? ii : ii + 1, ']', tokens, cc == '[' ? Kind.NAME : Kind.KEY, start);
			}
			else if (cc == '"' || cc == '\'')
				ii = quoted(mdx, ii, cc, tokens, Kind.STRING, start);
			else if (Character.isDigit(cc) || (cc == '.' && ii + 1 < length && Character.isDigit(mdx.charAt(ii + 1))))
			{
				while (ii < length && (Character.isDigit(mdx.charAt(ii)) || mdx.charAt(ii) == '.'))
					ii++;
				if (ii < length && (mdx.charAt(ii) == 'e' || mdx.charAt(ii) == 'E'))
				{
					ii += ii + 1 < length && (mdx.charAt(ii + 1) == '+' || mdx.charAt(ii + 1) == '-') ? 2 : 1;
					while (ii < length && Character.isDigit(mdx.charAt(ii)))
						ii++;
				}
				final String number = mdx.substring(start, ii);
				try
				{
					Double.parseDouble(number);
				}
				catch (NumberFormatException ex)
				{
					throw new MdxSyntaxException("invalid number " + number, start);
				}
				tokens.add(new Token(Kind.NUMBER, number, start));
			}
			else if (Character.isLetter(cc) || cc == '_' || cc == '$')
			{
				while (ii < length && (Character.isLetterOrDigit(mdx.charAt(ii)) || mdx.charAt(ii) == '_' || mdx.charAt(ii) == '$'))
					ii++;
				tokens.add(new Token(Kind.IDENTIFIER, mdx.substring(start, ii), start));
			}
			else if (mdx.startsWith("<=", ii) || mdx.startsWith(">=", ii) || mdx.startsWith("<>", ii))
			{
				tokens.add(new Token(Kind.OPERATOR, mdx.substring(ii, ii + 2), start));
				ii += 2;
			}
			else if ("+-*/^:,.(){}=<>".indexOf(cc) >= 0)
			{
				tokens.add(new Token(Kind.OPERATOR, String.valueOf(cc), start));
				ii++;
			}
			else
				throw new MdxSyntaxException("unexpected character '" + cc + "'", start);
		}
		tokens.add(new Token(Kind.END, "", length));
		return tokens;
	}

	/**
	 * Reads the text from the opening character at ii to its closing one (doubled inside: "]]"
	 * stands for "]"); answers the position after it.
	 */
	private static int quoted(String mdx, int ii, char close, List<Token> tokens, Kind kind, int start) throws MdxSyntaxException
	{
		final StringBuilder text = new StringBuilder();
		for (ii++; ii < mdx.length(); ii++)
		{
			if (mdx.charAt(ii) == close)
			{
				if (!mdx.startsWith(String.valueOf(close), ii + 1))
				{
					tokens.add(new Token(kind, text.toString(), start));
					return ii + 1;
				}
				ii++;
			}
			text.append(mdx.charAt(ii));
		}
		throw new MdxSyntaxException("missing " + close, start);
	}

	private Token peek()
	{
		return tokens.get(next);
	}

	/**
	 * The next token, consumed (the end stays next).
	 */
	private Token take()
	{
		final Token token = peek();
		if (token.kind() != Kind.END)
			next++;
		return token;
	}

	private boolean isKeyword(String keyword)
	{
		return peek().kind() == Kind.IDENTIFIER && peek().text().equalsIgnoreCase(keyword);
	}

	private boolean isOperator(String operator)
	{
		return peek().kind() == Kind.OPERATOR && peek().text().equals(operator);
	}

	/**
	 * Consumes the keyword or operator when it comes next.
	 */
	private boolean accept(String text)
	{
		if (isKeyword(text) || isOperator(text))
		{
			next++;
			return true;
		}
		return false;
	}

	private void expect(String text) throws MdxSyntaxException
	{
		if (!accept(text))
			throw error("expected " + text);
	}

	private MdxSyntaxException error(String message)
	{
		final Token token = peek();
		return new MdxSyntaxException(message + (token.kind() == Kind.END ? " at the end" : " before '" + token.text() + "'"), token.position());
	}

	private void statement() throws MdxSyntaxException
	{
		if (accept("WITH"))
		{
			do
			{
				if (accept("MEMBER"))
				{
					definedName();
					expect("AS");
					expression();
					while (accept(","))
					{
						if (peek().kind() != Kind.IDENTIFIER)
							throw error("expected a property name");
						next++;
						expect("=");
						expression();
					}
				}
				else if (accept("SET"))
				{
					definedName();
					expect("AS");
					expression();
				}
				else
					throw error("expected MEMBER or SET");
			}
			while (isKeyword("MEMBER") || isKeyword("SET"));
		}
		select();
		if (peek().kind() != Kind.END)
			throw error("expected the end");
	}

	/**
	 * The name of a calculated member or set: a path, not counted as named by the statement.
	 */
	private void definedName() throws MdxSyntaxException
	{
		final int size = paths.size();
		path();
		paths.subList(size, paths.size()).clear();
	}

	private void select() throws MdxSyntaxException
	{
		expect("SELECT");
		final Set<Integer> axes = new HashSet<>();
		if (!isKeyword("FROM"))
		{
			do
				axis(axes);
			while (accept(","));
		}
		expect("FROM");
		if (accept("("))
		{
			select();
			expect(")");
		}
		else if (peek().kind() == Kind.NAME || (peek().kind() == Kind.IDENTIFIER && !RESERVED.contains(peek().text().toUpperCase(Locale.ROOT))))
			cubeName = take().text();
		else
			throw error("expected a cube");
		if (accept("WHERE"))
			expression();
		if (accept("CELL"))
		{
			expect("PROPERTIES");
			do
			{
				if (peek().kind() != Kind.IDENTIFIER)
					throw error("expected a cell property");
				next++;
			}
			while (accept(","));
		}
	}

	private void axis(Set<Integer> axes) throws MdxSyntaxException
	{
		if (accept("NON"))
			expect("EMPTY");
		expression();
		final boolean dimension = accept("DIMENSION");
		if (dimension)
			expect("PROPERTIES");
		if (dimension || accept("PROPERTIES"))
		{
			do
				path();
			while (accept(","));
		}
		expect("ON");
		int axis = -1;
		if (accept("AXIS"))
		{
			expect("(");
			axis = axisNumber();
			expect(")");
		}
		else if (peek().kind() == Kind.NUMBER)
			axis = axisNumber();
		else if (peek().kind() == Kind.IDENTIFIER && AXES.contains(peek().text().toUpperCase(Locale.ROOT)))
			axis = AXES.indexOf(take().text().toUpperCase(Locale.ROOT));
		if (axis < 0)
			throw error("expected an axis");
		if (!axes.add(axis))
			throw error("axis " + axis + " used twice");
	}

	private int axisNumber() throws MdxSyntaxException
	{
		final Token token = take();
		if (token.kind() != Kind.NUMBER || !token.text().matches("\\d{1,4}"))
			throw new MdxSyntaxException("expected an axis number", token.position());
		return Integer.parseInt(token.text());
	}

	/**
	 * Binary operators from the loosest to the tightest; NOT comes before the comparisons.
	 */
	private static final List<List<String>> BINARY = List.of(List.of("OR", "XOR"), List.of("AND"), List.of("=", "<>", "<", ">", "<=", ">=", "IS"),
			List.of("+", "-"), List.of("*", "/"), List.of("^"), List.of(":"));

	private void expression() throws MdxSyntaxException
	{
		binary(0);
	}

	private void binary(int level) throws MdxSyntaxException
	{
		if (level == BINARY.size())
		{
			unary();
			return;
		}
		if (level == 2 && accept("NOT"))
		{
			binary(level);
			return;
		}
		binary(level + 1);
		while (BINARY.get(level).stream().anyMatch(this::accept))
			binary(level + 1);
	}

	private void unary() throws MdxSyntaxException
	{
		if (accept("-") || accept("+") || accept("EXISTING"))
			unary();
		else
			primary();
	}

	private void primary() throws MdxSyntaxException
	{
		final Token token = peek();
		if (token.kind() == Kind.NUMBER || token.kind() == Kind.STRING)
			next++;
		else if (accept("{") || accept("("))
		{
			list(token.text().equals("{") ? "}" : ")");
			if (isOperator("."))
				path();
		}
		else if (accept("CASE"))
		{
			if (!isKeyword("WHEN"))
				expression();
			expect("WHEN");
			do
			{
				expression();
				expect("THEN");
				expression();
			}
			while (accept("WHEN"));
			if (accept("ELSE"))
				expression();
			expect("END");
		}
		else if (token.kind() == Kind.NAME || token.kind() == Kind.KEY || (token.kind() == Kind.IDENTIFIER && !RESERVED.contains(token.text().toUpperCase(Locale.ROOT))))
			path();
		else
			throw error("expected an expression");
	}

	/**
	 * Expressions separated by commas up to the closing operator (none for an empty set).
	 */
	private void list(String close) throws MdxSyntaxException
	{
		if (accept(close))
			return;
		do
			expression();
		while (accept(","));
		expect(close);
	}

	/**
	 * Segments separated by dots ([a].[b].&[c], Measures.Amount); a segment followed by "(" is a
	 * function or method call (its arguments may be left empty: f(x,,y)) whose result the following
	 * segments apply to. When it starts with a
	 * dot, the path applies to the expression before it.
	 */
	private void path() throws MdxSyntaxException
	{
		List<String> segments = new ArrayList<>();
		boolean first = !isOperator(".");
		while (first || accept("."))
		{
			final Token token = take();
			if (token.kind() == Kind.IDENTIFIER && isOperator("("))
			{
				if (!segments.isEmpty())
					paths.add(segments);
				segments = new ArrayList<>();
				next++;
				do
					if (!isOperator(",") && !isOperator(")"))
						expression();
				while (accept(","));
				expect(")");
			}
			else if (token.kind() == Kind.NAME || token.kind() == Kind.IDENTIFIER)
				segments.add(token.text());
			else if (token.kind() == Kind.KEY)
				segments.add("&" + token.text());
			else
				throw new MdxSyntaxException("expected a name", token.position());
			first = false;
		}
		if (!segments.isEmpty())
			paths.add(segments);
	}
}
