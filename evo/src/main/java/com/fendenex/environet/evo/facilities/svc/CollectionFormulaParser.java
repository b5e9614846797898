/*
 * Splits a formula string into CollectionToken values one at a time, and getTokenValuesByType
 * walks that stream to collect tokens of requested types into a map keyed by type or subtype code.
 * Callers loop on getNextToken until it returns null. peekNextToken parses the next token into
 * lastToken and records where it ends in newpos, and getNextToken then moves pos to newpos and
 * clears the cache. parseToken picks the token kind from the first non-whitespace character:
 * operator, brace reference, bracketed group, number, quoted string or word of letters. Group and
 * function parameter text is tokenised again by a fresh parser, and paramSplit cuts parameter
 * lists at top-level separators.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for breaking a group formula into tokens.
 */
public class CollectionFormulaParser
{
    /**
     * Source text. It may be null, in which case len is 0 and no tokens are ever produced.
     */
    public final String formula;
    /**
     * Start of the next token to read. getNextToken moves it to newpos, and the whitespace skip in
     * parseToken also advances it.
     */
    public int pos;
    private final int len;
    /**
     * Token parsed by a peek but not yet consumed; null means the next peek must parse again.
     */
    private CollectionToken lastToken = null;
    /**
     * Position just after lastToken, or -1 until the first token has been parsed; getNextToken
     * copies it into pos.
     */
    private int newpos = -1;
    
    public CollectionFormulaParser(String stringFormula)
    {
        formula = stringFormula;
        pos = 0;
        len = formula != null ? formula.length() : 0;
    }
    
    /**
     * Returns the peeked token and moves pos past it, so a peek followed by a get yields the same
     * token once. Returns null when no token remains.
     */
    public CollectionToken getNextToken()
    {
        CollectionToken token = peekNextToken();
        // newpos stays -1 until some token has been parsed, so pos is left alone before then.
        if (newpos >= 0)
        {
            pos = newpos;
        }
        
        // Clearing the cache makes the next peek parse from the new pos.
        lastToken = null;
        return token;
    }
    
    /**
     * Parses at most once per position: repeated peeks return the cached lastToken without moving
     * pos. Returns null when only whitespace or nothing remains.
     */
    public CollectionToken peekNextToken()
    {
        if (lastToken == null)
        {
            try
            {
                parseToken();
            }
            catch (Exception e)
            {
                System.out.println("Could not parse formula: formula = '" + formula + "', pos=" + pos + ", exception: " + e.getMessage());
                // Any runtime exception during parsing turns this position into an UNKNOWN token,
                // and the next read starts one character past pos, so a caller looping until null
                // keeps moving forward.
                lastToken = new CollectionToken(CollectionToken.TYPE_UNKNOWN);
                newpos = pos + 1;
            }
        }
        
        return lastToken;
    }

    /**
     * given an input string, split it on the separator char outside of any parentheses
     * @param inputString
     * @return List of parameter strings
     */
    public static List<String> paramSplit(String inputString){
        List<String> ret = new ArrayList<>();
        char sep = CollectionToken.getSeparatorChar();
        char subLeft = '(';
        char subRight = ')';
        if(inputString == null){
            return ret;
        }
        // Only the whole input is trimmed. Each part keeps its own surrounding spaces, and a
        // trailing separator produces a final empty string.
        String workString = inputString.trim();
        if(workString.length() == 0){
            return ret;
        }
        int start = 0;
        int offset = 0;
        // Nesting level of parentheses; a separator splits the text only at level 0. For example,
        // "a<sep>f(b<sep>c)<sep>d" gives "a", "f(b<sep>c)" and "d".
        int depth = 0;
        char ch = workString.charAt(offset);
        while(offset < workString.length()){
            if(ch == subLeft){
                depth++;
            }else if(ch == subRight){
                depth--;
            }else if(ch == sep && depth == 0){
                ret.add(workString.substring(start, offset));
                start = offset+1;
            }
            offset++;
            if(offset < workString.length()) {
                ch = workString.charAt(offset);
            }
        }
        // The text after the last top-level separator, or the whole string if there is none, is
        // always appended, so non-empty input gives at least one part.
        ret.add(workString.substring(start));
        return ret;
    }
    
    /**
     * Accepts digits and '.' only, so a sign is never part of a number. Text like "1.2.3" is
     * scanned as one number and then fails Double.parseDouble.
     */
    private boolean isNumberChar(char ch)
    {
        if (Character.isDigit(ch))
        {
            return true;
        }
        
        return ch == '.';
    }
    
    /**
     * Sets lastToken and newpos for the token that starts at the first non-whitespace character at
     * or after pos, and leaves both untouched at end of input. Branch order matters: operator
     * characters are tested first, so they win over every later rule.
     */
    private void parseToken()
    {
        if (pos >= len)
        {
            return;
        }
        
        // This advances pos itself, so pos now marks the token's first character and every
        // substring below starts from it.
        char ch = getNextNonWhiteSpaceChar();
        // Only whitespace remained.
        if (pos >= len)
        {
            return;
        }

        // Cursor for the token's end. pos stays on the start, so the token text is
        // formula.substring(pos, mypos).
        int mypos = pos;
        
        // First check for an operator char
        int workType = CollectionToken.operation(ch);
        // A nonzero code from operation means the character is a one-character operator.
        if (workType != 0)
        {
            lastToken = new CollectionToken(CollectionToken.TYPE_OPERATION, workType);
            newpos = mypos + 1;
            return;
        }

        if (ch == '{')
        {
            // read until the first } and put what's in between in the value
            // part of the token.
            mypos++;
            ch = formula.charAt(mypos);
            
            // If no '}' appears, the scan stops at len and the value runs to the end of the
            // formula.
            while (ch != '}' && mypos < len)
            {
                mypos++;
                if (mypos < len)
                {
                    ch = formula.charAt(mypos);
                }
            }
            
            String value = formula.substring(pos+1, mypos);
            // Brace content that is a valid UUID becomes a point UUID token; any other content
            // becomes a reference token carrying the raw text.
            if(CommonUtils.isValidUUID(value)) {
            	lastToken = new CollectionToken(CollectionToken.TYPE_POINT_UUID,value);
            } else {
            	lastToken = new CollectionToken(CollectionToken.TYPE_REFERENCE, value);
            }
            newpos = mypos + 1;
            return;
        }

        if (CollectionToken.grouping(ch) == CollectionToken.GROUP_OPEN)
        {
            // process any embedded groups
            int count = -1;
            // count starts at -1 so the opening character itself brings it to 0. Nested opens
            // raise it and closes lower it, and the loop stops at a close seen while count is 0.
            // For "(a(b)c)+1" the scan ends at the second ')' and the name is "a(b)c".
            while ((count > 0 || CollectionToken.grouping(ch) != CollectionToken.GROUP_CLOSE) && mypos < len)
            {
                if (CollectionToken.grouping(ch) == CollectionToken.GROUP_OPEN)
                {
                    count++;
                }
                else if (CollectionToken.grouping(ch) == CollectionToken.GROUP_CLOSE)
                {
                    count--;
                }
                
                mypos++;
                if (mypos < len)
                {
                    ch = formula.charAt(mypos);
                }
            }
            
            // Running out of input leaves ch as the last character. If that is not a grouping
            // character, the group was never closed and becomes UNKNOWN.
            if (CollectionToken.grouping(ch) == 0)
            {
                System.out.println("Could not parse group: pos=" + pos + " mypos=" + mypos + " formula=" + formula);
                lastToken = new CollectionToken(CollectionToken.TYPE_UNKNOWN);
                newpos = mypos + 1;
                return;
            }
           
            String name = formula.substring(pos + 1, mypos);
            // The inner text, without its outer brackets, is kept as the name so it can be
            // tokenised recursively later.
            lastToken = new CollectionToken(CollectionToken.TYPE_GROUP, CollectionToken.GROUP, name);
            newpos = mypos + 1;
            return;
        }

        if (isNumberChar(ch))
        {
            // parse a number token and cal it good.
            while (isNumberChar(ch) && mypos < len)
            {
                mypos++;
                if (mypos < len)
                {
                    ch = formula.charAt(mypos);
                }
            }
            
            try
            {
                // For "12.5*3" the scan stops on '*', giving 12.5 and leaving '*' for the next
                // token.
                lastToken = new CollectionToken(CollectionToken.TYPE_NUMBER, Double.parseDouble(formula.substring(pos,mypos)));
            }
            catch (NumberFormatException nfe)
            {
                System.out.println("Could not parse formula: formula = '" + formula + "', pos=" + pos + ", mypos=" + mypos + ", ch = " + ch);
                lastToken = new CollectionToken(CollectionToken.TYPE_UNKNOWN);
            }
            finally
            {
                // No +1 here, because mypos already sits on the first non-number character, which
                // starts the next token. This runs on both success and failure.
                newpos = mypos;
            }
            
            return;
        }
        
        // Takes the text between double quotes with no escape handling; an unterminated quote
        // takes the rest of the formula.
        if (ch == '"')
        {
            // parse a literal string token.
            mypos++;
            ch = formula.charAt(mypos);
            
            while (ch != '"' && mypos < len)
            {
                mypos++;
                if (mypos < len)
                {
                    ch = formula.charAt(mypos);
                }
            }

            lastToken = new CollectionToken(CollectionToken.TYPE_STRING, formula.substring(pos+1,mypos));
            newpos = mypos + 1;
            return;
        }
        
        // Works like the double-quote case, and neither quote kind closes the other.
        if (ch == '\'')
        {
            // parse a literal string token.
            mypos++;
            ch = formula.charAt(mypos);
            
            while (ch != '\'' && mypos < len)
            {
                mypos++;
                if (mypos < len)
                {
                    ch = formula.charAt(mypos);
                }
            }

            lastToken = new CollectionToken(CollectionToken.TYPE_STRING, formula.substring(pos+1,mypos));
            newpos = mypos + 1;
            return;
        }
        
        // The word is made of letters only, so a digit or underscore ends it.
        if (Character.isLetter(ch))
        {
            // parse a function/logical token by looking for the
            // associated name in the function/logical lists.
            while (Character.isLetter(ch) && mypos < len)
            {
                mypos++;
                if (mypos < len)
                {
                    ch = formula.charAt(mypos);
                }
            }

            String tokenName = formula.substring(pos, mypos);
            // Functions are looked up before logicals, so a name known to both becomes a function
            // token. Each lookup assigns lastToken directly.
            if ((lastToken = CollectionToken.function(tokenName)) != null)
            {
                // this is a function type. good to go.
            }
            else if ((lastToken = CollectionToken.logical(tokenName)) != null)
            {
                // this is a logical token.
            }
            else
            {
                lastToken = new CollectionToken(CollectionToken.TYPE_UNKNOWN);
            }

            // mypos is already on the character after the word, so no +1 is needed.
            newpos = mypos;
            return;
        }
        
        System.out.println("Could not parse formula: formula = '" + formula + "', pos=" + pos + ", mypos=" + mypos + ", ch = " + ch);
        lastToken = new CollectionToken(CollectionToken.TYPE_UNKNOWN);
        
        // increment pos so we aren't stuck forever as this is going to get called in a loop.
        newpos = mypos + 1;
        return;
    }
    
    /**
     * Skips whitespace from pos and returns the character there. If the input ends in whitespace,
     * pos reaches len and the returned character is that last whitespace, which parseToken catches
     * with its own pos check. Requires pos < len on entry.
     */
    private char getNextNonWhiteSpaceChar()
    {
        char ch;
        while (Character.isWhitespace(ch = formula.charAt(pos)))
        {
            pos++;
            if (pos >= len)
            {
                break;
            }
        }
        
        return ch;
    }

    /**
     * Tokenises the formula and returns, for each requested type or subtype code, the matching
     * tokens in scan order, descending into groups and function parameters. Group and function
     * tokens themselves are not recorded, only what they contain. A null formula gives an empty
     * map.
     */
    public static Map<Integer, List<CollectionToken>> getTokenValuesByType(String formula, Integer... tokenTypes)
    {
        Map<Integer,List<CollectionToken>>tokenTypeMap = new HashMap<>();

        List<Integer> requestedTokenTypes = Arrays.asList(tokenTypes);

        CollectionFormulaParser parser = new CollectionFormulaParser(formula);
        CollectionToken token;
        while ((token = parser.getNextToken()) != null){
            switch (token.getTokenType()){
                case CollectionToken.TYPE_GROUP:
                    // The group text is tokenised by a fresh parser and its results are appended,
                    // so nested groups at any depth are reached.
                    Map<Integer,List<CollectionToken>> recursiveMap = getTokenValuesByType(token.getName(), tokenTypes);
                    mergeTokenMaps(tokenTypeMap, recursiveMap);
                    break;
                case CollectionToken.TYPE_FUNCTION:
                    if (token.getTokenSubType() == CollectionToken.FUNCTION_PREVIOUS_VALUE){
                        // this function has no parameter list, so the next token is treated as a simple value
                        CollectionToken next = parser.getNextToken();
                        if (next != null) {
                            // The following token is recorded with the function's subtype as the
                            // secondary key, rather than its own subtype.
                            addTokenTypeToMap(next, token.getTokenSubType(), tokenTypeMap, requestedTokenTypes );
                        }
                    } else {
                        // Any other function is expected to be followed by its parameter token.
                        CollectionToken functionParams = parser.getNextToken();
                        if (functionParams == null) {
                            break;
                        }
                        // A subtype of 0 marks something other than a parameter group, so it is
                        // recorded as a plain token. Otherwise its text is split at top-level
                        // separators and each parameter is tokenised recursively.
                        if (functionParams.getTokenSubType() == 0) {
                            addTokenTypeToMap(functionParams, functionParams.getTokenSubType(), tokenTypeMap, requestedTokenTypes);
                        } else {
                            List<String> parts = CollectionFormulaParser.paramSplit( functionParams.getName() );
                            for (String part : parts){
                                recursiveMap = getTokenValuesByType(part, tokenTypes);
                                mergeTokenMaps(tokenTypeMap, recursiveMap);
                            }
                        }
                    }
                    break;
                default:
                    // Every token that is neither a group nor a function lands here and is
                    // recorded under its own type and subtype.
                    addTokenTypeToMap(token, token.getTokenSubType(), tokenTypeMap, requestedTokenTypes);
                    break;
            }
        }

        return tokenTypeMap;
    }

    /**
     * Records the token under its type when that type was requested. It also records it under
     * tokenSubType when the token is an operation, function or group and that subtype was
     * requested, so one token can appear in two lists.
     */
    private static void addTokenTypeToMap(CollectionToken token, int tokenSubType, Map<Integer,List<CollectionToken>> map, List<Integer> requestedTokenTypes){

        int tokenType = token.getTokenType();
        if (requestedTokenTypes.contains(tokenType)){
            if (!map.containsKey(tokenType)){
                map.put(tokenType, new ArrayList<>());
            }
            map.get(tokenType).add(token);
        }

        if ((tokenType == CollectionToken.TYPE_OPERATION || tokenType == CollectionToken.TYPE_FUNCTION || tokenType == CollectionToken.TYPE_GROUP) && requestedTokenTypes.contains(tokenSubType)){
            if (!map.containsKey(tokenSubType)){
                map.put(tokenSubType, new ArrayList<>());
            }
            map.get(tokenSubType).add(token);
        }
    }

    /**
     * Appends each list from mergeFrom onto the same key in mergeTo, creating missing keys.
     * Existing entries are kept, so list order follows recursion order.
     */
    private static void mergeTokenMaps(Map<Integer,List<CollectionToken>> mergeTo, Map<Integer,List<CollectionToken>> mergeFrom){

        for(Map.Entry<Integer,List<CollectionToken>> mapEntry : mergeFrom.entrySet()){
            if (!mergeTo.containsKey(mapEntry.getKey())){
                mergeTo.put(mapEntry.getKey(), new ArrayList<>());
            }
            mergeTo.get(mapEntry.getKey()).addAll(mergeFrom.get(mapEntry.getKey()));
        }

    }
}
