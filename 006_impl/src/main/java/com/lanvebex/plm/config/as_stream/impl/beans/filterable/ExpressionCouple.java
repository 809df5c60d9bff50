/*
 * Pairs a variant expression and an evolution expression under a context PID and an optional
 * couple PID. Instances are made only through the nested Builder, which takes the context PID up
 * front and receives the other fields by chained calls before build() copies them into a new
 * object. After building, only the variant expression can be replaced.
 */
package com.lanvebex.plm.config.as_stream.impl.beans.filterable;

import com.lanvebex.plm.config.as_stream.itf.beans.IExpression;
import com.lanvebex.plm.config.as_stream.itf.beans.IExpressionCouple;

public class ExpressionCouple implements IExpressionCouple {
    private String couplePID;
    private String contextPID;
    private IExpression variantExpression;
    private IExpression evolutionExpression;
    
    /**
     * Private so that the Builder's build() is the only way to create a couple.
     */
    private ExpressionCouple() {
    } 
    
    public static class Builder {
        private String couplePID;
        private String contextPID;
        private IExpression variantExpression;
        private IExpression evolutionExpression;

        /**
         * The context PID is the one value every builder gets at construction; any field not set
         * by a chained call stays null in the built couple.
         */
        public Builder(String contextPID) {
            this.contextPID = contextPID;
        }
        
        public Builder couplePID(String couplePID) {
            this.couplePID = couplePID;
            return this;
        }
        
        public Builder variantExpression(IExpression variantExpression) {
            this.variantExpression = variantExpression;
            return this;
        }
        
        public Builder evolutionExpression(IExpression evolutionExpression) {
            this.evolutionExpression = evolutionExpression;
            return this;
        }
        
        /**
         * Each call makes a fresh couple from the builder's current values, so one builder can
         * produce several couples.
         */
        public IExpressionCouple build() {
            ExpressionCouple couple = new ExpressionCouple();
            couple.couplePID = this.couplePID;
            couple.contextPID = this.contextPID;
            couple.variantExpression = this.variantExpression;
            couple.evolutionExpression = this.evolutionExpression;
            return couple;
        }
        
    }

    @Override
    public String toString() {
        return "Expression couple: "
                + "\ncouplePID: " + couplePID + ", contextPID: " + contextPID
                + "\nvariantExpression: " + variantExpression
                + "\nevolutionExpression: " + evolutionExpression;
    }

    public String getCouplePID() {
        return this.couplePID;
    }

	@Override
	public String getContextPID() {
		return this.contextPID;
	}

	@Override
	public IExpression getVariantExpression() {
		return this.variantExpression;
	} 

    public IExpression getEvolutionExpression() {
        return this.evolutionExpression;
    }

    @Override
    public void updateVariantExpression(IExpression newVariantExpression) {
        this.variantExpression = newVariantExpression;
    }

}
