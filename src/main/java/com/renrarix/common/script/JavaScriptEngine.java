/*
 * Runs JavaScript through Rhino with one static top-level scope that every instance shares. The
 * static block installs a factory with dynamic scope enabled and builds the standard objects, and
 * the static loadLibrary and addLibraryFunction methods evaluate code into that shared scope. Each
 * instance makes its own scope object whose prototype is the shared scope, so set and eval add
 * names locally while still seeing every library, even ones loaded later. Every method enters a
 * Context and exits it in finally, and failures are printed and passed to
 * ExceptionUtil.throwActualException.
 */
package com.renrarix.common.script;

import com.renrarix.common.util.ExceptionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JavaScriptEngine {

	// 保存js脚本顶级对象
    private static ScriptableObject scriptTopScope = null;
    // 代码库个数
    private static int libraryNum = 0;

    // 类静态初始化
    static{
        // initGlobal has to run before any enterContext, so every Context in this class comes from
        // MyFactory with dynamic scope on, letting shared library functions look up names in the
        // calling instance's scope.
        ContextFactory.initGlobal( new MyFactory() );
        // Lets scripts reach Java classes visible to the thread's context class loader.
        ContextFactory.getGlobal().initApplicationClassLoader( Thread.currentThread().getContextClassLoader() );

        // 初始化顶级对象
        initScriptTopScope();
    }
    
    /**
     * 初始化js脚本执行顶级对象
     */
    private static void initScriptTopScope(){
        Context cx = null;
        try{
            // 创建标准顶级对象
            cx = ContextFactory.getGlobal().enterContext();
            // Passing true seals the standard objects, so no script can redefine built-ins that
            // all instances share.
            scriptTopScope = cx.initStandardObjects( null, true );
        }catch( Exception e ){
            e.printStackTrace();
            ExceptionUtil.throwActualException( e );
        }finally{
            if( null != cx ) Context.exit();
        }
    }
    
    /**
     * 加载代码库，供所有JavaScriptEngine使用
     * 
     * @param jsLibraryFile 代码库文件名
     */
	public static void loadLibrary( String jsLibraryFile ){
	    if( null == jsLibraryFile || 0 == jsLibraryFile.length() ){
	        throw new IllegalArgumentException( "jsLibraryFile is null" );
	    }
	    
	    File file = new File( jsLibraryFile );
	    // Checked up front so the caller gets a plain message instead of a stream error.
	    if( !file.exists() || file.isDirectory() || !file.canRead() ){
	        throw new RuntimeException( "file " + jsLibraryFile + " is not exist or not a file!" );
	    }
	    
        FileInputStream in = null;
        try{
            in = new FileInputStream( file );
            // The file path becomes the source name in script errors; this InputStreamReader
            // decodes with the platform default charset.
            loadLibrary( jsLibraryFile, new InputStreamReader(in) );
        }catch( Exception e ){
            e.printStackTrace();
            ExceptionUtil.throwActualException( e );
        }finally{
            if( null != in ){
                try {
                    // Closing the file stream here also ends the reader built on it; a close
                    // failure is only printed.
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
	}
	
    /**
     * 加载代码库，供所有JavaScriptEngine使用
     * 
     * @param in 代码库数据流
     */
	public static void loadLibrary( InputStream in ){
	    if( null == in ){
	        throw new IllegalArgumentException( "in is null" );
	    }
	    
	    // Goes to the numbered-name overload; the stream is not closed here and stays with the
	    // caller.
	    loadLibrary( new InputStreamReader( in ) );
	}
	
	/**
     * 加载代码库，供所有JavaScriptEngine使用
     * 
     * @param libraryName   代码库名称
     * @param reader        代码库读取器
     */
    public static void loadLibrary( String libraryName, Reader reader ){
        if( null == libraryName || 0 == libraryName.length() ){
            throw new IllegalArgumentException( "libraryName is null" );
        }
        if( null == reader ){
            throw new IllegalArgumentException( "reader is null" );
        }

        Context cx = null;
        try{
            // 在顶级对象中执行代码库
            cx = ContextFactory.getGlobal().enterContext();
            // Evaluated in the shared top scope, so the definitions reach every engine through its
            // prototype, including engines built earlier.
            cx.evaluateReader( scriptTopScope, reader, libraryName, 1, null );
        }catch( Exception e ){
            e.printStackTrace();
            ExceptionUtil.throwActualException( e );
        }finally{
            if( null != cx ) Context.exit();
        }
    }
	
    /**
     * 加载代码库，供所有JavaScriptEngine使用
     * 
     * @param reader 代码库读取器
     */
    public static void loadLibrary( Reader reader ){
        if( null == reader ){
            throw new IllegalArgumentException( "reader is null" );
        }
        // The counter is shared with addLibraryFunction: loadLibrary(reader) then
        // addLibraryFunction(src, null) names the code Library-0 and then functions-1.
        loadLibrary( "Library-" + (libraryNum++), reader );
    }
	
    /**
     * 继续向代码库添加函数
     * 
     * @param functionSource    函数体字符串
     * @param sourceName        代码名称
     */
    public static void addLibraryFunction( String functionSource, String sourceName ){
        if( null == functionSource || 0 == functionSource.length() ){
            throw new IllegalArgumentException( "functionSource is null" );
        }
        
        Context cx = null;
        try{
            // 在顶级对象中执行函数定义
            cx = ContextFactory.getGlobal().enterContext();
            // A null sourceName draws a number from the same counter; an empty name is used as it
            // is.
            cx.evaluateString( scriptTopScope, functionSource, (null == sourceName? "functions-"+(libraryNum++) : sourceName), 1, null );
        }catch( Exception e ){
            e.printStackTrace();
            ExceptionUtil.throwActualException( e );
        }finally{
            if( null != cx ) Context.exit();
        }
    }
	
	/**
	 * Holds names from set and top-level declarations from eval for this instance only; the shared
	 * scope sits behind it as prototype.
	 */
	private Scriptable scope = null;
	
	public JavaScriptEngine(){
        Context cx = null;
        try{
            // 以顶级对象为原型创建新的作用域
            cx = ContextFactory.getGlobal().enterContext();
            // Prototype lookup makes library names readable, while the null parent makes this
            // object a top-level scope, so new globals land here rather than in the shared one.
            scope = cx.newObject( scriptTopScope );
            scope.setPrototype( scriptTopScope );
            scope.setParentScope( null );
        }catch( Exception e ){
            e.printStackTrace();
            ExceptionUtil.throwActualException( e );
        }finally{
            if( null != cx ) Context.exit();
        }
	}
	
	/**
	 * 注入Java对象
	 * 
	 * @param name  注入名称
	 * @param value 注入对象
	 */
	public void set( String name, Object value ){
	    if( null == name || 0 == name.length() ){
	        throw new IllegalArgumentException( "name is null" );
	    }
	    
	    Context cx = null;
	    try{
            cx = ContextFactory.getGlobal().enterContext();
            // javaToJS wraps the value for script use; putting it on this scope shadows a
            // same-named library entry for this instance only.
            scope.put( name, scope, Context.javaToJS( value, scope ) );
        }catch( Exception e ){
            e.printStackTrace();
            ExceptionUtil.throwActualException( e );
        }finally{
            if( null != cx ) Context.exit();
        }
	}
	
    /**
     * 编译代码
     * 
     * @param source        代码字符串
     * @param sourceName    代码名称
     * 
     * @return 编译结果
     */
    public Script compile( String source, String sourceName ){      
        Context cx = null;
        try{
            cx = ContextFactory.getGlobal().enterContext();
            // The compiled Script is not tied to this engine's scope; running it needs a scope
            // passed to exec.
            return cx.compileString( source, sourceName, 1, null );
        }catch( Exception e ){
            e.printStackTrace();
            ExceptionUtil.throwActualException( e );
            return null;
        }finally{
            if( null != cx ) Context.exit();
        }
    }

    /**
     * 执行代码
     * 
     * @param source        代码字符串
     * @param sourceName    代码名称
     * 
     * @return 执行结果
     */
	public Object eval( String source, String sourceName ){
	    if( null == source || 0 == source.length() ){
	        throw new IllegalArgumentException( "source is null" );
	    }
	    if( null == sourceName || 0 == sourceName.length() ){
	        throw new IllegalArgumentException( "sourceName is null" );
	    }
	    
	    Object result = null;
	    
	    Context cx = null;
		try{
			cx = ContextFactory.getGlobal().enterContext();
			// Error positions are reported as lines of sourceName counted from 1.
			result = cx.evaluateString( scope, source, sourceName, 1, null );
			
			// 如果结果是NativeJavaObject对象，则解包装，以保持java与js数据类型的一致性。
			if( null != result && result instanceof NativeJavaObject ){
			    result = ((NativeJavaObject)result).unwrap();
			}
		}catch( Exception e ){
			e.printStackTrace();
            ExceptionUtil.throwActualException( e );
		}finally{
			if( null != cx ) Context.exit();
		}
		
		return result;
	}
	
	/**
	 * 执行代码
	 * 
	 * @param source 代码字符串
	 * 
	 * @return 执行结果
	 */
	public Object eval( String source ){
	    // The whole source serves as its own name, so error messages quote the code itself.
	    return eval( source, source );
	}

	static class MyFactory extends ContextFactory {
		@Override
		protected boolean hasFeature( Context cx, int featureIndex ){
			// always enable dynamic scope
			if( featureIndex == Context.FEATURE_DYNAMIC_SCOPE ){
				return true;
			}
			return super.hasFeature( cx, featureIndex );
		}
	}
}
