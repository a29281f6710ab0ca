package world.landfall.landfallessentials.regions.market;

/**
 * Represents a market configuration with dynamic pricing.
 * Price adjusts based on the percentage of regions within the market that are rented.
 */
public class MarketConfig {

    private final String name;
    private int floorPrice;
    private int ceilingPrice;
    private double priceExponent;
    private String description;

    /**
     * Create a new market configuration.
     *
     * @param name Market identifier (e.g., "shops")
     * @param floorPrice Minimum price when 0% rented
     * @param ceilingPrice Maximum price when 100% rented
     * @param priceExponent How aggressively price increases (1.0=linear, 2.0=quadratic, etc.)
     * @param description Human-readable description of the market
     */
    public MarketConfig(String name, int floorPrice, int ceilingPrice, double priceExponent, String description) {
        this.name = name;
        this.floorPrice = floorPrice;
        this.ceilingPrice = ceilingPrice;
        this.priceExponent = priceExponent;
        this.description = description;
    }

    /**
     * Calculate the current price based on how many regions in the market are rented.
     *
     * Formula: floorPrice + ((ceiling - floor) * (occupancyRate ^ priceExponent))
     *
     * @param totalRegions Total number of regions in this market
     * @param rentedRegions Number of regions currently rented in this market
     * @return Current price for a new rental
     */
    public int calculateCurrentPrice(int totalRegions, int rentedRegions) {
        // With no regions the occupancy would be 0/0 (NaN), so an empty market is priced at the
        // floor.
        if (totalRegions == 0) {
            return floorPrice;
        }

        // The rate is not clamped here. A rentedRegions above totalRegions gives a rate above 1,
        // and the final clamp brings the result back to the ceiling.
        double occupancyRate = (double) rentedRegions / totalRegions;
        double priceRange = ceilingPrice - floorPrice;
        // Example: floor 100, ceiling 500, exponent 2, 5 of 10 rented. The rate is 0.5, 0.5^2 =
        // 0.25, and 400 * 0.25 = 100, so the price is 200. The int cast truncates, so fractional
        // amounts round toward the floor.
        int dynamicPrice = floorPrice + (int) (priceRange * Math.pow(occupancyRate, priceExponent));

        // Ensure price stays within bounds
        return Math.max(floorPrice, Math.min(ceilingPrice, dynamicPrice));
    }

    // Getters
    public String getName() {
        return name;
    }

    public int getFloorPrice() {
        return floorPrice;
    }

    public int getCeilingPrice() {
        return ceilingPrice;
    }

    public double getPriceExponent() {
        return priceExponent;
    }

    public String getDescription() {
        return description;
    }

    // Setters with validation
    public void setFloorPrice(int floorPrice) {
        // Each bound is checked against the other's current value. To raise both above the old
        // ceiling, the ceiling has to be set first.
        if (floorPrice < 0) {
            throw new IllegalArgumentException("Floor price cannot be negative");
        }
        if (floorPrice > ceilingPrice) {
            throw new IllegalArgumentException("Floor price cannot exceed ceiling price");
        }
        this.floorPrice = floorPrice;
    }

    public void setCeilingPrice(int ceilingPrice) {
        if (ceilingPrice < floorPrice) {
            throw new IllegalArgumentException("Ceiling price cannot be less than floor price");
        }
        this.ceilingPrice = ceilingPrice;
    }

    public void setPriceExponent(double priceExponent) {
        // An exponent of 0 would make Math.pow return 1 for every occupancy, including 0, so every
        // rental would cost the ceiling.
        if (priceExponent <= 0) {
            throw new IllegalArgumentException("Price exponent must be positive");
        }
        this.priceExponent = priceExponent;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return String.format("Market{name='%s', floor=%d, ceiling=%d, exponent=%.2f}",
                name, floorPrice, ceilingPrice, priceExponent);
    }
}
