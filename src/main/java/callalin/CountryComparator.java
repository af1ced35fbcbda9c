/*
 * Sorts countries by name, using the default locale's collation rules.
 */
package callalin;

class CountryComparator implements java.util.Comparator<Country>
{
    private java.text.Collator myCollator = java.text.Collator.getInstance();

    @Override
    public int compare(Country o1, Country o2)
    {
        // Locale rules, not raw character codes, decide the order here.
        return myCollator.compare(o1.getName(), o2.getName());
    }
}
