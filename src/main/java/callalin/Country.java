package callalin;

/**
 * A country, known by its display name.
 */
public class Country
{
    private final String name;

    public Country(String name)
    {
        // The name is kept as given; null is not rejected here.
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
