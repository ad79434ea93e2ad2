/*
 * Evaluates an arithmetic expression typed just before a trailing '=' and returns its result as
 * plain text, or null when there is nothing to compute. resultForText scans back from the '=' to
 * find the expression, then hands only that substring to Parser. Parser is a recursive-descent
 * evaluator in which sum calls product, product calls factor, and factor calls number, so
 * multiplication and division bind tighter than addition and subtraction. The parser's shared
 * cursor advances through the string, and its didCalculate flag records whether any binary
 * operation ran.
 */
package helium314.keyboard.latin.ravon

import java.math.BigDecimal
import java.math.MathContext

object RavonCalculator {
    /**
     * Each arithmetic step rounds to 16 significant digits, so a non-terminating quotient such as
     * 1/3 does not throw.
     */
    private val precision = MathContext.DECIMAL64

    // Evaluates the arithmetic expression directly before a trailing '=' and returns its result, if any
    @JvmStatic
    fun resultForText(text: String): String? {
        if (!text.endsWith('=')) return null
        val end = text.lastIndex
        var start = end
        // Walks left from the '=' while characters belong to the allowed set, giving up once the
        // span exceeds MAX_EXPRESSION_LENGTH.
        while (start > 0 && text[start - 1] in allowedExpressionCharacters) {
            start--
            if (end - start > MAX_EXPRESSION_LENGTH) return null
        }
        // the expression must be separated from preceding text by whitespace
        if (start == end || (start > 0 && !text[start - 1].isWhitespace() && !text[start].isWhitespace())) {
            // For "abc2+3=" the scan stops at '2' and 'c' is not whitespace, so null is returned;
            // "abc 2+3=" goes on to the parser.
            return null
        }
        return try {
            // For "2+3×4" this yields 14, and stripTrailingZeros turns a result like 2.50 into
            // 2.5; results longer than 40 characters are dropped.
            Parser(text.substring(start, end)).parse()?.stripTrailingZeros()?.toPlainString()
                ?.takeIf { it.length <= 40 }
        } catch (e: NumberFormatException) {
            // An empty operand or an unclosed parenthesis ends up here.
            null
        } catch (e: ArithmeticException) {
            // Division by zero ends up here.
            null
        }
    }

    private class Parser(private val expression: String) {
        private var cursor = 0
        private var didCalculate = false

        // Only returns a value if the whole expression was consumed and at least one operation was applied
        fun parse(): BigDecimal? {
            val result = sum()
            // A lone number like "5" or "-5" applies no binary operator, so it gives null.
            return if (peek() != null || !didCalculate) null else result
        }

        /**
         * Left-associative, so "8-3-2" is (8-3)-2 = 3.
         */
        private fun sum(): BigDecimal {
            var result = product()
            while (true) {
                when (peek()) {
                    '+' -> {
                        cursor++
                        result = result.add(product(), precision)
                        didCalculate = true
                    }
                    '-', '−' -> {
                        cursor++
                        result = result.subtract(product(), precision)
                        didCalculate = true
                    }
                    else -> return result
                }
            }
        }

        private fun product(): BigDecimal {
            var result = factor()
            while (true) {
                when (peek()) {
                    '*', '×' -> {
                        cursor++
                        result = result.multiply(factor(), precision)
                        didCalculate = true
                    }
                    '/', '÷' -> {
                        cursor++
                        result = result.divide(factor(), precision)
                        didCalculate = true
                    }
                    else -> return result
                }
            }
        }

        /**
         * Handles unary signs and parentheses; a unary minus alone does not set didCalculate.
         */
        private fun factor(): BigDecimal = when (peek()) {
            '+' -> {
                cursor++
                factor()
            }
            '-', '−' -> {
                cursor++
                factor().negate()
            }
            '(' -> {
                cursor++
                val result = sum()
                if (peek() != ')') throw NumberFormatException("Unclosed parenthesis")
                cursor++
                result
            }
            else -> number()
        }

        // Accepts both '.' and ',' as decimal separator
        private fun number(): BigDecimal {
            val start = cursor
            while (expression.getOrNull(cursor)?.isDigit() == true) cursor++
            if (expression.getOrNull(cursor) == '.' || expression.getOrNull(cursor) == ',') {
                cursor++
                while (expression.getOrNull(cursor)?.isDigit() == true) cursor++
            }
            // If no digits were read, the substring is empty and BigDecimal throws
            // NumberFormatException.
            return BigDecimal(expression.substring(start, cursor).replace(',', '.'))
        }

        private fun peek(): Char? {
            // Whitespace is skipped here, so every operator check ignores spaces.
            while (expression.getOrNull(cursor)?.isWhitespace() == true) cursor++
            return expression.getOrNull(cursor)
        }
    }

    private val allowedExpressionCharacters = "0123456789.,+-−*×/÷() \t"
    private const val MAX_EXPRESSION_LENGTH = 96
}
