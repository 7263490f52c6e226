/*
 * Wraps a .NET object of the same type name, reached through the Melritia bridge, as a typed EDI
 * document. Melritia is activated when the class loads. Each constructor then creates a new .NET
 * instance or adopts a given handle, and stores it in this class and in the base class.
 */
package SolviZo.Documents.X12;

import Common.Activation;

import SolviZo.Documents.TypedEDIDocument;
import SolviZo.EDILightWeightDocument;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NException;
import com.melritia.api.NObject;

public class X125010Document extends TypedEDIDocument
{

    static
    {
        try {
            Activation.initializeMelritia();
        } catch (Exception e) {
            // An activation failure is only printed, so the class still loads.
            e.printStackTrace();
        }
    }
    public NObject melritiaHandle;
    public X125010Document()
    {
        // The base class starts with no handle and gets one after the .NET instance is created
        // below.
        super((NObject)null);
        try {
            this.melritiaHandle = Melritia.New("SolviZo.Documents.X12.X125010Document");
            super.setMelritiaHandle(this.melritiaHandle);
        } catch (MelritiaException e) {
            e.printStackTrace();
            // Rethrows unchecked, so no document is built without a handle.
            throw new RuntimeException(e);
        }


    }




    public X125010Document(EDILightWeightDocument root)
    {
        super((NObject)null);
        try {
            this.melritiaHandle = Melritia.New("SolviZo.Documents.X12.X125010Document", root);
            super.setMelritiaHandle(this.melritiaHandle);
        } catch (NException e) {
         // The .NET error can arrive wrapped. Up to two inner exceptions are printed before the
         // outer one, and the failure is then thrown on to the caller.
         if(e.getInnerException() != null) {
            e.getInnerException().printStackTrace();
             if(e.getInnerException().getInnerException()!= null)
             e.getInnerException().getInnerException().printStackTrace();
         }

            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (MelritiaException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public X125010Document(NObject reference)
    {
        super(reference);
        // Adopts an existing handle; no new .NET instance is created.
        melritiaHandle  = reference;

    }public void	setMelritiaHandle(NObject reference) {
        melritiaHandle = reference;
    }


}
